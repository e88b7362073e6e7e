/*
 * The channel's login answers as maps; SDKEntry reads "token" on success and "msg" on error.
 */
package com.dornebex.sdk.callback;

import java.util.HashMap;

public interface ChannelLoginCallback {
    void onSuccess(HashMap<String, Object> result);

    void onError(HashMap<String, Object> result);

    void onCancel(HashMap<String, Object> result);
}
