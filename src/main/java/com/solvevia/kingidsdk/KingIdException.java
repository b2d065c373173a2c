/*
 * A checked exception pairing a numeric code with its message, the form in which
 * OnKingIdLoginCallback.onFailed receives failures.
 */
package com.solvevia.kingidsdk;

public class KingIdException extends Exception {

    private final int code;

    public KingIdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
