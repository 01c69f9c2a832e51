/*
 * Holds a user id, email and password; JSON reading skips unknown fields.
 */
package com.dranevex.boardat.setting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppLoginInfo {
    public String userid;
    public String email;
    public String password;
}
