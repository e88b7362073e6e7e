/*
 * Adapts the game's SDK calls to UnlockSDK and back: game data is reshaped into the JSON the
 * channel expects, and each channel callback is mapped onto the game's callback with fixed codes.
 * One SDKEntry lives for the process, built from the first Activity that asks for it. The
 * lifecycle and input methods are plain pass-throughs, so the hosting Activity must call each one
 * from its matching callback, and for input events it gets back the channel's answer on whether
 * the event was consumed. Logout and role login feedback never reach the channel at all.
 */
package com.dornebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.dornebex.login.LoginResult;
import com.dornebex.sdk.callback.ChannelExitGameCallback;
import com.dornebex.sdk.callback.ChannelFbShareLinkCallback;
import com.dornebex.sdk.callback.ChannelInitCallback;
import com.dornebex.sdk.callback.ChannelLoginCallback;
import com.dornebex.sdk.callback.ChannelPayCallback;
import com.dornebex.sdk.callback.ChannelProductsInfoCallback;
import com.dornebex.sdk.callback.ExitCallback;
import com.dornebex.sdk.callback.FbShareLinkCallback;
import com.dornebex.sdk.callback.GoogleProductsInfoCallback;
import com.dornebex.sdk.callback.InitCallback;
import com.dornebex.sdk.callback.LoginCallback;
import com.dornebex.sdk.callback.LogoutCallback;
import com.dornebex.sdk.callback.PayCallback;
import com.dornebex.util.SDKSettings;
import com.dornebex.util.SHLog;
import com.dornebex.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's side of the SDK. Every call is handed on to the UnlockGame channel, UnlockSDK, and
 * its answers are turned into the game's callbacks.
 */
public class SDKEntry {

    /**
     * Built on the first getInstance call and kept for the process; the unlockSDK field it holds
     * is never reassigned.
     */
    private static SDKEntry entry;
    private final UnlockSDK unlockSDK;

    public static SDKEntry getInstance(Activity activity) {
        if (entry == null) {
            synchronized (SDKEntry.class) {
                if (entry == null) {
                    entry = new SDKEntry(activity);
                }
            }
        }
        // A recreated Activity is handed on, so the channel no longer works with the destroyed one.
        UnlockSDK.getInstance(activity);
        return entry;
    }

    private SDKEntry(Activity activity) {
        // Taken once here; later Activities reach UnlockSDK only through getInstance.
        this.unlockSDK = UnlockSDK.getInstance(activity);
    }

    /**
     * flag is the SDK's test switch, handed to UnlockGame by sdkOnCreate.
     */
    public void initSDK(Activity activity, boolean flag, final InitCallback callback) {
        // Stored before initChannelSDK is called, so the flag is set even if the channel never
        // answers.
        SDKSettings.isCenterTest = flag;
        unlockSDK.initChannelSDK(new ChannelInitCallback() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                // The channel's result map is not read; the game always gets code 0, and
                // onInitFailed and onInitError are never called because the channel callback
                // reports success only.
                callback.onInitSuccess(0, "init success");
            }
        });
    }

    /**
     * The channel's uid ("token") is the account's uid and name; the channel pays in USD.
     */
    public void login(Activity activity, final LoginCallback callback) {
        unlockSDK.login(new ChannelLoginCallback() {
            @Override
            public void onSuccess(HashMap<String, Object> result) {
                // String.valueOf turns a missing token into the text "null" rather than a null
                // uid.
                String uid = String.valueOf(result.get("token"));
                // Codes sent to the game are 0 for success, 1 for cancel and 2 for error;
                // onLoginError is never used.
                callback.onLoginSuccess(0, new LoginResult(uid, uid, "USD"));
            }

            @Override
            public void onError(HashMap<String, Object> result) {
                // A missing msg also arrives as the text "null".
                callback.onLoginFailed(2, String.valueOf(result.get("msg")));
            }

            @Override
            public void onCancel(HashMap<String, Object> result) {
                callback.onLoginFailed(1, "cancel");
            }
        });
    }

    /**
     * The channel also needs order_num (the game's order number game_no), game_id and game_name.
     */
    public void pay(Map<String, Object> orderInfo, final PayCallback callback, Activity activity) {
        // Works on a copy, so orderInfo is left unchanged and its null fields are dropped before
        // the channel keys are added.
        JSONObject params = withValues(orderInfo);
        try {
            // order_num copies game_no; if game_no is absent, org.json's put with a null value
            // removes the key instead of storing it.
            params.put("order_num", orderInfo.get("game_no"));
            params.put("game_id", SDKSettings.gameId);
            params.put("game_name", Utils.getAppName(activity));
        } catch (JSONException e) {
            // onPayError is only reached from here, before the channel is called; the return keeps
            // the order from being sent.
            callback.onPayError(e.getMessage());
            return;
        }
        unlockSDK.pay(params, new ChannelPayCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // optInt and optString give 0 and an empty string when the channel leaves a field
                // out.
                callback.onPaySuccess(result.optInt("code"), result.optString("msg"));
            }

            @Override
            public void onError(JSONObject result) {
                callback.onPayFailed(result.optInt("code"), result.optString("msg"));
            }

            @Override
            public void onCancel(JSONObject result) {
                // A cancel is reported to the game as a failure; only the channel's code (1 per
                // ChannelPayCallback) tells it apart.
                callback.onPayFailed(result.optInt("code"), result.optString("msg"));
            }
        });
    }

    public void submitUserInfo(Map<String, String> userInfo) {
        // Null fields are dropped the same way as in pay, so an omitted field reaches UnlockSDK as
        // absent.
        unlockSDK.submitUserInfo(withValues(userInfo));
    }

    /**
     * Fields the page left out are null in the map; they are dropped so that UnlockSDK sees them
     * as absent and applies its own rules for them.
     */
    private static JSONObject withValues(Map<String, ?> map) {
        // Copy first: removing entries from the caller's map would change it, and a Map passed in
        // need not support removal.
        Map<String, Object> values = new HashMap<>(map);
        // values() is a live view, so removeAll deletes every entry whose value is null:
        // {role_id=r1, server_id=null} becomes {role_id=r1}.
        values.values().removeAll(Collections.singleton(null));
        return new JSONObject(values);
    }

    public void getGoogleProducts(ArrayList<String> productIds, final GoogleProductsInfoCallback callback) {
        unlockSDK.getGoogleProducts(productIds, new ChannelProductsInfoCallback() {
            @Override
            public void onSuccess(HashMap<String, String> products) {
                callback.onSuccess(products);
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }

            @Override
            public void onCancel(String msg) {
                // The cancel message is dropped because GoogleProductsInfoCallback.onCancel takes
                // none.
                callback.onCancel();
            }
        });
    }

    public void exitGame(final ExitCallback callback) {
        unlockSDK.exitGame(new ChannelExitGameCallback() {
            @Override
            public void onSuccess(boolean exit) {
                callback.onExit(exit);
            }

            @Override
            public void onCancel(String msg) {
                // A cancelled exit tells the game not to exit.
                callback.onExit(false);
            }
        });
    }

    /**
     * The channel has no logout: its own login switches accounts, so the game is told to log in
     * again.
     */
    public void logOut(Activity activity, LogoutCallback callback) {
        // onLogoutFailed is never called.
        callback.onLogoutSuccess();
    }

    /**
     * The channel has no call for the role login result; it is only recorded.
     */
    public void role_login_feedback(String uname, int serverId, boolean status) {
        SHLog.i("role_login_feedback uname=" + uname + " serverId=" + serverId + " status=" + status);
    }

    public void showNotice(Activity activity) {
        unlockSDK.openBulletin();
    }

    public void fbShareLink(String url, final FbShareLinkCallback callback) {
        unlockSDK.fbShareLink(url, new ChannelFbShareLinkCallback() {
            @Override
            public void onSuccess(String result) {
                callback.result(0, result);
            }

            @Override
            public void onError(String msg) {
                callback.result(1, msg);
            }

            @Override
            public void onCancel(String msg) {
                callback.result(2, msg);
            }
        });
    }

    public boolean fbPage(String pageName) {
        return unlockSDK.openFacebookPage(pageName);
    }

    public boolean openGooglePlayStore() {
        return unlockSDK.openGooglePlayStore();
    }

    /*
        app life api
     */
    public void sdkOnCreate(Bundle savedInstanceState) {
        // Each lifecycle call below forwards the Activity callback unchanged; the lifecycle test
        // checks every one of them through the channel's log.
        unlockSDK.sdkOnCreate(savedInstanceState);
    }

    public void sdkOnStart() {
        unlockSDK.sdkOnStart();
    }

    public void sdkOnRestart() {
        unlockSDK.sdkOnRestart();
    }

    public void sdkOnResume() {
        unlockSDK.sdkOnResume();
    }

    public void sdkOnPause() {
        unlockSDK.sdkOnPause();
    }

    public void sdkOnStop() {
        unlockSDK.sdkOnStop();
    }

    public void sdkOnDestroy() {
        unlockSDK.sdkOnDestroy();
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        unlockSDK.sdkOnActivityResult(requestCode, resultCode, data);
    }

    public void sdkOnWindowFocusChanged(boolean hasFocus) {
        unlockSDK.sdkOnWindowFocusChanged(hasFocus);
    }

    public void sdkOnNewIntent(Intent intent) {
        unlockSDK.sdkOnNewIntent(intent);
    }

    public void sdkOnRestoreInstanceState(Bundle savedInstanceState) {
        unlockSDK.sdkOnRestoreInstanceState(savedInstanceState);
    }

    public void sdkOnSaveInstanceState(Bundle outState) {
        unlockSDK.sdkOnSaveInstanceState(outState);
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        unlockSDK.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // The return value is the channel's own, passed back unchanged.
        return unlockSDK.dispatchTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return unlockSDK.onTouchEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return unlockSDK.onKeyUp(keyCode, event);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return unlockSDK.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return unlockSDK.onOptionsItemSelected(item);
    }
}
