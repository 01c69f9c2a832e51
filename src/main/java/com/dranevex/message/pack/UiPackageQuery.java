/*
 * Query criteria bound from JSON; page_index and page_size are ints and read as 0 when their keys
 * are absent.
 */
package com.dranevex.message.pack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiPackageQuery {

	public int page_index;

	public int page_size;

	public String name;

	public String os;

	public String arch;

	public String current_version;

	public String version;
}
