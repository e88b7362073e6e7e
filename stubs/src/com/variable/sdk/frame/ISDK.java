package com.variable.sdk.frame;

import com.variable.sdk.frame.info.ErrorInfo;

/**
 * Stand-in for the UnlockGame channel SDK's callback forms (the SDK is not rebuilt here).
 */
public interface ISDK {

    interface Callback<T> {
        void onSuccess(T result);

        void onError(ErrorInfo errorInfo);

        void onCancel();
    }

    interface ExitGameCallback {
        void onExitGame();

        void onReturnGame(boolean isEnsure);

        void onCancel();
    }
}
