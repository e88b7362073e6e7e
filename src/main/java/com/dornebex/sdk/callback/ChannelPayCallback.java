/*
 * The channel's pay answers; SDKEntry reports onSuccess as paid and both onError and onCancel as
 * failed.
 */
package com.dornebex.sdk.callback;

import org.json.JSONObject;

/**
 * Each answer carries "code" (0 pay success, 1 pay cancel, 2 pay fail) and "msg".
 */
public interface ChannelPayCallback {
    void onSuccess(JSONObject result);

    void onError(JSONObject result);

    void onCancel(JSONObject result);
}
