/*
 * Profile fields that Gson fills from the user_info object by matching the JSON keys id, name,
 * fullname, avatar, email and mobile to field names; a missing key leaves its getter returning
 * null.
 */
package com.solvevia.kingidsdk.entities;

public class UserInfo {

    private String id;
    private String name;
    private String fullname;
    private String avatar;
    private String email;
    private String mobile;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullname() {
        return fullname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
