/*
 * The game's product answer; the channel's cancel message is dropped before onCancel is called.
 */
package com.dornebex.sdk.callback;

import java.util.Map;

public interface GoogleProductsInfoCallback {
    void onSuccess(Map<String, String> products);

    void onCancel();

    void onError(String msg);
}
