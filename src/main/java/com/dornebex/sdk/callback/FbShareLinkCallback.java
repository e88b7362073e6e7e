/*
 * The game's share result, given once for each share request.
 */
package com.dornebex.sdk.callback;

/**
 * code 0: shared, with the channel's answer; 1: error, with its message; 2: cancelled.
 */
public interface FbShareLinkCallback {
    void result(int code, String msg);
}
