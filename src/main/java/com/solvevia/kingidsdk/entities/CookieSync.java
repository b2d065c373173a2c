/*
 * Carries one cookie_sync row, the stored cookie text and its creation time, filled only through
 * setters.
 */
package com.solvevia.kingidsdk.entities;

/** A row of the shared cookie_sync table: the encrypted cookies and when they were stored. */
public class CookieSync {

    private String cookie;
    private long createAt;

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }
}
