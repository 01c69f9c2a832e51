/*
 * Package response message with no fields of its own; the no-argument constructor serves JSON
 * binding through the implicit super() call.
 */
package com.dranevex.message.pack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiPackageResponse extends UiMessageResponse {
	public UiPackageResponse() {

	}

	public UiPackageResponse(String ver, String mname) {
		super(ver, mname);
	}

}
