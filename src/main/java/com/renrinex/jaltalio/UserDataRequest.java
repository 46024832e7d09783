/*
 * Fetches the signed-in user from the user-id endpoint with JSON parsing, stores the resulting
 * SessionState in UserSessionHolder, and then hands it to the subclass's handleUser.
 */
package com.renrinex.jaltalio;

import android.content.Context;

import app.api.ApiUrls;
import app.api.JsonUserParser;
import app.jaltalio.UserSessionHolder;
import app.model.ServerConfig;
import app.model.SessionState;

abstract class UserDataRequest extends UserRequestCall {

    UserDataRequest(Context context) {
        super(context, new JsonUserParser());
    }

    @Override
    protected void onSuccess(Object body) {
        onUserLoaded((SessionState) body);
    }

    @Override
    protected String requestPath(ServerConfig config) {
        return ApiUrls.userIdUrl(config);
    }


    /**
     * The session is stored before handleUser runs, so any code that handleUser calls already sees
     * the new session.
     */
    protected void onUserLoaded(SessionState session) {
        UserSessionHolder.setSession(session);
        handleUser(session);
    }

    protected abstract void handleUser(SessionState user);
}
