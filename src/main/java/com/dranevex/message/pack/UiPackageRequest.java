/*
 * Package request message that adds only two request names to the base request and keeps no state
 * of its own.
 */
package com.dranevex.message.pack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiPackageRequest extends UiMessageRequest {

	/**
	 * Request names to pass as the second constructor argument.
	 */
	public static final String NAME_PACKAGE_QUERY = "PACKAGE/QUERY";

	public static final String NAME_PACKAGE_CHECKUPDATE = "PACKAGE/CHECKUPDATE";

	/**
	 * Relies on the implicit super() call, for JSON binding.
	 */
	public UiPackageRequest() {
	}

	public UiPackageRequest(String ver, String mname) {
		super(ver, mname);
	}
}
