/*
 * Google sign-in as Nimble exposes it: a state to check, login with scopes, logout, and requests
 * answered through RequestCallback.
 */
package com.ea.nimble;

import java.util.ArrayList;

public interface INimbleAndroidGoogleService {
    enum State { INITIALIZING, DISABLED, LOGGED_OUT, LOGGED_IN }

    State getState();

    void login(ArrayList<String> scopes, RequestCallback callback);

    void logout();

    void requestUserInfo(RequestCallback callback);

    void requestServerAuthCode(String serverClientId, RequestCallback callback);
}
