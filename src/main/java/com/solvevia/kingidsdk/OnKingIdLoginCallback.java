/*
 * Receives a sign-in's outcome: the token on success, or a coded failure.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

public interface OnKingIdLoginCallback {

    void onSuccess(AccessToken accessToken);

    void onFailed(KingIdException exception);
}
