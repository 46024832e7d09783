package com.renrinex.jaltalio;

import android.content.Context;

import app.api.ApiUrls;
import app.api.MessagesTransformer;
import app.api.ResponseParser;
import app.model.ServerConfig;

/**
 * Fetches the user's activity pool: GET host/api/v3/user/{id}/activity, parsed by
 * MessagesTransformer into a JaltalioPool that is handed to onSuccess. A null parser means
 * MessagesTransformer.
 */
abstract class ActivityPoolRequest extends UserRequestCall {

    ActivityPoolRequest(Context context, ResponseParser parser) {
        super(context, parser != null ? parser : new MessagesTransformer());
    }

    @Override
    protected String requestPath(ServerConfig config) {
        return ApiUrls.activityUrl(config);
    }
}
