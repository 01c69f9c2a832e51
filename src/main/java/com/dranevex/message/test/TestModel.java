/*
 * Jackson model where @JsonIgnore keeps ignore out of JSON both ways and name defaults to
 * TestModel.
 */
package com.dranevex.message.test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TestModel {
	public String name = "TestModel";
	@JsonIgnore
	public String ignore = "";
}
