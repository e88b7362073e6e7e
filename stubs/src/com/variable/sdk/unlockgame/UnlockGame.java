package com.variable.sdk.unlockgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.variable.sdk.frame.ISDK;
import com.variable.sdk.frame.info.ErrorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the UnlockGame channel SDK (sign-in, billing and social services are not rebuilt
 * here). Every call is logged under the tag "UnlockGame" with its arguments. Login signs in a
 * guest whose uid is kept for the install; billing answers unpaid unless a test's own call to
 * setPaid says otherwise; products have a price only where a test's own call to setProductPrice
 * gave one; reports succeed; the exit dialog is a plain AlertDialog.
 */
public class UnlockGame {

    private static final String TAG = "UnlockGame";
    private static UnlockGame instance;

    private boolean paid = false;
    private final Map<String, String> prices = new HashMap<>();

    public static synchronized UnlockGame getInstance() {
        if (instance == null) {
            instance = new UnlockGame();
        }
        return instance;
    }

    /** Test-only: whether payInApp answers paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Test-only: the price getGoogleProducts gives for a product id. */
    public void setProductPrice(String productId, String price) {
        prices.put(productId, price);
    }

    private static void log(String call, Object... args) {
        Log.i(TAG, call + " " + Arrays.deepToString(args));
    }

    public void setDebug(boolean debug) {
        log("setDebug", debug);
    }

    /**
     * Calls onSuccess at once and never onError or onCancel; the guest uid is kept in the
     * SharedPreferences file "UnlockGame", so it stays the same until app data is cleared.
     */
    public void login(Activity activity, ISDK.Callback<String> callback) {
        log("login");
        SharedPreferences prefs = activity.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = "guest_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uid", uid).apply();
        }
        callback.onSuccess(uid);
    }

    public void payInApp(Activity activity, double price, Currency currency, String gameName, String serverId,
                         String serverName, String roleId, String roleName, int roleLevel, String productId,
                         String productName, String productTitle, String cfgId, String cfgName, String orderId,
                         String gameOrderId, ISDK.Callback<String> callback) {
        log("payInApp", price, currency, gameName, serverId, serverName, roleId, roleName, roleLevel, productId,
                productName, productTitle, cfgId, cfgName, orderId, gameOrderId);
        // No charge is made: the outcome depends only on setPaid, success carrying gameOrderId and
        // failure an ErrorInfo of "unpaid"; onCancel is never called.
        if (paid) {
            callback.onSuccess(gameOrderId);
        } else {
            callback.onError(new ErrorInfo("unpaid"));
        }
    }

    public void getGoogleProducts(Activity activity, ArrayList<String> productIds,
                                  ISDK.Callback<HashMap<String, String>> callback) {
        log("getGoogleProducts", productIds);
        // Ids without a price from setProductPrice are left out rather than failed, so an empty
        // map still comes back as success.
        HashMap<String, String> products = new HashMap<>();
        for (String id : productIds) {
            if (prices.containsKey(id)) {
                products.put(id, "{\"productId\":\"" + id + "\",\"price\":\"" + prices.get(id) + "\"}");
            }
        }
        callback.onSuccess(products);
    }

    /**
     * Every report answers success with its own call name as the result and sends nothing.
     */
    private void report(String call, String gameName, String serverId, String serverName, ISDK.Callback<String> callback,
                        Object... role) {
        log(call, gameName, serverId, serverName, role);
        callback.onSuccess(call);
    }

    public void reportServerSelect(Activity a, String gameName, String serverId, String serverName, ISDK.Callback<String> cb) {
        report("reportServerSelect", gameName, serverId, serverName, cb);
    }

    public void reportServerEnter(Activity a, String gameName, String serverId, String serverName, ISDK.Callback<String> cb) {
        report("reportServerEnter", gameName, serverId, serverName, cb);
    }

    public void reportRoleCreate(Activity a, String gameName, String serverId, String serverName, String roleId,
                                 String roleName, int roleLevel, ISDK.Callback<String> cb) {
        report("reportRoleCreate", gameName, serverId, serverName, cb, roleId, roleName, roleLevel);
    }

    public void reportRoleEnter(Activity a, String gameName, String serverId, String serverName, String roleId,
                                String roleName, int roleLevel, ISDK.Callback<String> cb) {
        report("reportRoleEnter", gameName, serverId, serverName, cb, roleId, roleName, roleLevel);
    }

    public void reportRoleLevelUp(Activity a, String gameName, String serverId, String serverName, String roleId,
                                  String roleName, int roleLevel, ISDK.Callback<String> cb) {
        report("reportRoleLevelUp", gameName, serverId, serverName, cb, roleId, roleName, roleLevel);
    }

    public void reportRoleCompleteNewbie(Activity a, String gameName, String serverId, String serverName, String roleId,
                                         String roleName, int roleLevel, ISDK.Callback<String> cb) {
        report("reportRoleCompleteNewbie", gameName, serverId, serverName, cb, roleId, roleName, roleLevel);
    }

    public void reportRoleCompleteAllDailyTask(Activity a, String gameName, String serverId, String serverName,
                                               String roleId, String roleName, int roleLevel, ISDK.Callback<String> cb) {
        report("reportRoleCompleteAllDailyTask", gameName, serverId, serverName, cb, roleId, roleName, roleLevel);
    }

    public void reportRoleJoinGameGuild(Activity a, String gameName, String serverId, String serverName, String roleId,
                                        String roleName, int roleLevel, ISDK.Callback<String> cb) {
        report("reportRoleJoinGameGuild", gameName, serverId, serverName, cb, roleId, roleName, roleLevel);
    }

    public void reportRoleQuit(Activity a, String gameName, String serverId, String serverName, String roleId,
                               String roleName, int roleLevel, ISDK.Callback<String> cb) {
        report("reportRoleQuit", gameName, serverId, serverName, cb, roleId, roleName, roleLevel);
    }

    public void fbShareLink(Activity activity, int type, String url, String title, ISDK.Callback<String> callback) {
        log("fbShareLink", type, url, title);
        callback.onSuccess(url);
    }

    /**
     * onCancel is never called and Return always passes false; dismissing the dialog any other way
     * calls nothing.
     */
    public void exitGameDialogPopUp(Activity activity, final ISDK.ExitGameCallback callback) {
        log("exitGameDialogPopUp");
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitGame();
                    }
                })
                .setNegativeButton("Return", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onReturnGame(false);
                    }
                })
                .show();
    }

    /**
     * Always answers true, whatever becomes of the intent.
     */
    private boolean view(Activity activity, String call, String uri) {
        log(call, uri);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        return true;
    }

    public boolean openMoreGame(Activity activity) {
        return view(activity, "openMoreGame", "market://search?q=" + activity.getPackageName());
    }

    public boolean openGooglePlayStore(Activity activity) {
        return view(activity, "openGooglePlayStore", "market://details?id=" + activity.getPackageName());
    }

    public boolean openFacebookPage(Activity activity, String pageName) {
        return view(activity, "openFacebookPage", "https://www.facebook.com/" + pageName);
    }

    public boolean fbLikeFanPage(Activity activity) {
        return view(activity, "fbLikeFanPage", "https://www.facebook.com/");
    }

    public void cdnResourcesRequestFlowError(Activity activity, String cdnUrl, String extData) {
        log("cdnResourcesRequestFlowError", cdnUrl, extData);
    }

    public void feedBackDialogPopUp(Activity activity) {
        log("feedBackDialogPopUp");
    }

    public void openCustomerServicePage(Activity activity) {
        log("openCustomerServicePage");
    }

    public void bulletinDialogPopUp(Activity activity) {
        log("bulletinDialogPopUp");
    }

    public void fiveStarPraiseDialogPopUp(Activity activity) {
        log("fiveStarPraiseDialogPopUp");
    }

    /**
     * Only logs and starts no intent, unlike openFacebookPage and the other view calls above.
     */
    public void openLinks(Activity activity, String pageUrl) {
        log("openLinks", pageUrl);
    }

    public void openInAppGooglePlayReviews(Activity activity) {
        log("openInAppGooglePlayReviews");
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        log("onCreate", savedInstanceState);
    }

    public void onStart(Activity activity) {
        log("onStart");
    }

    public void onRestart(Activity activity) {
        log("onRestart");
    }

    public void onResume(Activity activity) {
        log("onResume");
    }

    public void onPause(Activity activity) {
        log("onPause");
    }

    public void onStop(Activity activity) {
        log("onStop");
    }

    public void onDestroy(Activity activity) {
        log("onDestroy");
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        log("onWindowFocusChanged", hasFocus);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent", intent);
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        log("onRestoreInstanceState", savedInstanceState);
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        log("onSaveInstanceState", outState);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        log("onConfigurationChanged", newConfig);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode, resultCode, data);
    }

    public void onBackPressed(Activity activity) {
        log("onBackPressed");
    }

    /**
     * The touch, key and menu hooks always answer false, whatever the event.
     */
    public boolean dispatchTouchEvent(Activity activity, MotionEvent event) {
        log("dispatchTouchEvent", event.getAction());
        return false;
    }

    public boolean onTouchEvent(Activity activity, MotionEvent event) {
        log("onTouchEvent", event.getAction());
        return false;
    }

    public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
        log("onKeyUp", keyCode);
        return false;
    }

    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        log("onCreateOptionsMenu");
        return false;
    }

    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        log("onOptionsItemSelected", item.getItemId());
        return false;
    }
}
