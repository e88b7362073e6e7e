package com.variable.sdk.frame.info;

/**
 * Stand-in for the UnlockGame channel SDK's error report (the SDK is not rebuilt here).
 */
public class ErrorInfo {
    private final String msg;

    public ErrorInfo(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
