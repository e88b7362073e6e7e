/*
 * The channel's init answer, with success only; SDKEntry does not read the result map.
 */
package com.dornebex.sdk.callback;

import java.util.Map;

public interface ChannelInitCallback {
    void onSuccess(Map<String, Object> result);
}
