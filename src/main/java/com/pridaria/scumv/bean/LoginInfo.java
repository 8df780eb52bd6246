/*
 * Pairs a token string with the user's UserInfo; both have setters, so a caller can fill or
 * replace them after construction.
 */
package com.pridaria.scumv.bean;

public class LoginInfo {
    private String token;
    private UserInfo info;

    public void setToken(String token) {
        this.token = token;
    }

    public UserInfo getInfo() {
        return info;
    }

    public String getToken() {
        return token;
    }

    public void setInfo(UserInfo info) {
        this.info = info;
    }
}
