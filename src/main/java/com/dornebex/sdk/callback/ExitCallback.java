/*
 * The game's exit answer; it is true only when the channel's onSuccess passes true.
 */
package com.dornebex.sdk.callback;

public interface ExitCallback {
    void onExit(boolean exit);
}
