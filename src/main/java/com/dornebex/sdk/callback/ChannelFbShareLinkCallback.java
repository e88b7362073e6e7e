/*
 * The channel's share outcome, which SDKEntry turns into FbShareLinkCallback codes 0, 1 and 2.
 */
package com.dornebex.sdk.callback;

public interface ChannelFbShareLinkCallback {
    void onSuccess(String result);

    void onError(String msg);

    void onCancel(String msg);
}
