/*
 * Gson fills userInfo from the user_info key; the field stays null when that key is absent.
 */
package com.solvevia.kingidsdk.entities;

import com.google.gson.annotations.SerializedName;

/** The answer of /sdk/userinfo. */
public class ResponseUserInfo {

    @SerializedName("user_info")
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
