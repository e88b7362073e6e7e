/*
 * The channel's product lookup, mapping product id to price, as the login test shows.
 */
package com.dornebex.sdk.callback;

import java.util.HashMap;

public interface ChannelProductsInfoCallback {
    void onSuccess(HashMap<String, String> products);

    void onError(String msg);

    void onCancel(String msg);
}
