/*
 * An immutable copy of one users row, set once through the constructor and read back through
 * getters.
 */
package com.solvevia.kingidsdk.entities;

/** A row of the shared users table: id is the row's, uuid the user's id on the server. */
public class UserShare {

    private final int id;
    private final String uuid;
    private final String name;
    private final String avatar;
    private final String fullName;
    private final String email;
    private final String phone;
    private final String createAt;
    private final String updateAt;

    /**
     * The argument order differs from the table's column order: avatar comes before fullName here,
     * while the table has full_name before avatar, so two adjacent String arguments can be swapped
     * without any error. createAt and updateAt stay strings, as in the table's TEXT columns.
     */
    public UserShare(int id, String uuid, String name, String avatar, String fullName, String email, String phone,
                     String createAt, String updateAt) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.avatar = avatar;
        this.fullName = fullName;
        this.email = email;
        this.phone = phone;
        this.createAt = createAt;
        this.updateAt = updateAt;
    }

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCreateAt() {
        return createAt;
    }
}
