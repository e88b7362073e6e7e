/*
 * The channel's answer to an exit request; SDKEntry treats onCancel as not exiting.
 */
package com.dornebex.sdk.callback;

public interface ChannelExitGameCallback {
    void onSuccess(boolean exit);

    void onCancel(String msg);
}
