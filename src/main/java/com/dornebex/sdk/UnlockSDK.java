/*
 * Adapts the UnlockGame platform SDK to the channel callback interfaces used by the game, covering
 * login, payment, role reporting, product lookup, sharing, exit, platform pages, and the
 * forwarding of Activity lifecycle and input events. One shared instance holds the current
 * Activity and the latest pay callback. pay stores that callback, and payCallback later turns a
 * numeric code (0 success, 1 cancel, 2 fail) into a call on it. Methods marked
 * @JavascriptInterface can be called from a WebView's JavaScript, which runs them off the main
 * thread, so most of them post their UnlockGame call through runOnUiThread. sdkOnCreate throws
 * unless the flag set by initChannelSDK is on.
 */
package com.dornebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;

import com.dornebex.sdk.callback.ChannelExitGameCallback;
import com.dornebex.sdk.callback.ChannelFbShareLinkCallback;
import com.dornebex.sdk.callback.ChannelInitCallback;
import com.dornebex.sdk.callback.ChannelLoginCallback;
import com.dornebex.sdk.callback.ChannelPayCallback;
import com.dornebex.sdk.callback.ChannelProductsInfoCallback;
import com.dornebex.util.SDKSettings;
import com.dornebex.util.SHLog;
import com.dornebex.util.Utils;
import com.variable.sdk.frame.ISDK;
import com.variable.sdk.frame.info.ErrorInfo;
import com.variable.sdk.unlockgame.UnlockGame;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps UnlockGame for one Activity. initChannelSDK must run before sdkOnCreate, and every other
 * call uses the Activity last handed to getInstance.
 */
public class UnlockSDK  {

    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static UnlockSDK sdk;
    /**
     * Every UnlockGame call uses this Activity; getInstance overwrites it on each call.
     */
    private Activity mActivity;
    private static String sUid;

    /**
     * Holds only the callback of the most recent pay call, and payCallback reports to it. If a
     * second pay starts before the first finishes, both results go to the second caller's
     * callback.
     */
    private ChannelPayCallback mChannelPayCallback;

    /**
     * Set only by initChannelSDK and read only by sdkOnCreate, which refuses to continue while it
     * is false.
     */
    private boolean isInvokeInitChannelSDK=false;

    /**
     * Later calls return the existing instance, which then works with the given activity, so a
     * recreated Activity replaces the destroyed one.
     */
    public static UnlockSDK getInstance(Activity activity) {
        // The outer check avoids taking the lock once the instance exists. The inner check stops
        // two threads that both saw null from creating two instances.
        if(sdk == null){
            synchronized (UnlockSDK.class) {
                if (sdk == null) {
                    sdk = new UnlockSDK(activity);

                }
            }
        }
        // Runs on every call, including the one that created the instance.
        sdk.mActivity = activity;
        return sdk;
    }

    private UnlockSDK(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Starts no platform work. It only records that it was called and reports success at once,
     * with null data, on the caller's thread.
     */
    public void initChannelSDK(final ChannelInitCallback callback) {
        isInvokeInitChannelSDK = true;
        callback.onSuccess(null);
    }

    public void login(final ChannelLoginCallback channelLoginCallback) {
        // Login is started on the UI thread, so it is safe to call it from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnlockGame.getInstance().login(mActivity, new ISDK.Callback<String>() {
                    @Override
                    public void onSuccess(String uid) {
                        SHLog.d("unlock登录成功");
                        HashMap<String, Object> hashMap = new HashMap<>();
                        // The uid returned by UnlockGame reaches the channel under the key
                        // "token", not "uid".
                        hashMap.put("token", uid);
                        channelLoginCallback.onSuccess(hashMap);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        SHLog.d("unlock登录失败 : " + errorInfo.getMsg());
                        HashMap<String, Object> hashMap = new HashMap<>();
                        // The error map carries both the ErrorInfo object and its message string.
                        hashMap.put("error", errorInfo);
                        hashMap.put("msg", errorInfo.getMsg());
                        channelLoginCallback.onError(hashMap);
                    }

                    @Override
                    public void onCancel() {
                        SHLog.d("unlock登录取消");
                        // A cancel passes null rather than an empty map.
                        channelLoginCallback.onCancel(null);
                    }
                });

            }
        });
    }

    /**
     * Required keys are order_num, server_id, server_name, role_name, role_id, role_level, game_id
     * and game_name. If any is missing, or the amount or role_level is not a number, the order
     * is not sent and the callback gets a pay fail.
     */
    public void pay(JSONObject params, ChannelPayCallback callback) {
        SHLog.w("channel to pay:" + params);
        //0pay 1:pay cancel 2:pay fail

        this.mChannelPayCallback = callback;

        try {
            String orderId = params.getString("order_num");
            final String serverId = params.getString("server_id");
            final String serverName = params.getString("server_name");
            final String roleName = params.getString("role_name");
            final String roleId = params.getString("role_id");
            // If both are present, "product_id" wins over "productId". If neither is present, the
            // platform receives an empty id.
            String productId="";
            if (params.has("product_id")) {
                productId = params.getString("product_id");
            } else if (params.has("productId")) {
                productId = params.getString("productId");
            }
            final String roleLevel = params.getString("role_level");

            // The amount defaults to "1" when neither key is present, and order_money wins over
            // pay_money. For example, {"pay_money":"4.99"} gives a price of 4.99.
            String order_money="1";
            if(params.has("order_money"))
            {
                order_money=params.getString("order_money");
            }
            else if(params.has("pay_money"))
            {
                order_money=params.getString("pay_money");
            }
            // A non-numeric amount throws NumberFormatException, which is reported as a pay fail.
            double price = Double.parseDouble(order_money);
            // The name comes from product_desc, then order_desc, and is otherwise empty. The same
            // string fills all three name arguments of payInApp.
            String productName;
            if (params.has("product_desc")) {
                productName = params.getString("product_desc");
            } else if (params.has("order_desc")) {
                productName = params.getString("order_desc");
            }else{
                productName="";
            }

            // game_id must be present, its value is not used
            params.getString("game_id");

            // The currency is always USD, whatever the params contain.
            Currency currency = Currency.getInstance("USD");

            String gameName = params.getString("game_name");
            // The platform order id is the channel order id followed by "_" and the configured
            // game id. For example, order "A100" with game id "7" gives "A100_7".
            String pallasiOrderId = orderId + "_" + SDKSettings.gameId;

            // The id and name are passed twice, in two argument pairs. role_level must parse as a
            // whole number, so "12.0" throws NumberFormatException and the pay fails.
            UnlockGame.getInstance().payInApp(mActivity,
                    price,
                    currency,
                    gameName,
                    serverId,
                    serverName,
                    roleId,
                    roleName,
                    Integer.parseInt(roleLevel),
                    productId,
                    productName,
                    productName,
                    productId,
                    productName,
                    orderId,
                    pallasiOrderId,
                    new ISDK.Callback<String>() {
                        // The platform result is mapped to code 0, which payCallback turns into
                        // onSuccess.
                        @Override
                        public void onSuccess(String orderStatus) {
                            SHLog.i("channel pay success:" + orderStatus);
                            payCallback(0);

                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            SHLog.e("channel pay error:" + errorInfo.getMsg());
                            // Every platform error becomes code 2, and only its message reaches
                            // the log, not the callback.
                            payCallback(2);
                        }

                        @Override
                        public void onCancel() {
                            SHLog.i("channel pay cancel:");
                            // Code 1 becomes onCancel.
                            payCallback(1);
                        }
                    });
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            // A missing key or a bad number is reported here, inside pay itself and on the
            // caller's thread, before payInApp is ever called.
            payCallback(2);
        }
    }

    /**
     * A string that is not valid JSON is only logged, and nothing is uploaded.
     */
    public void uploadCdnError(final String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            uploadCdnError(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map's entries become JSON fields, so the map needs the keys cdnUrl and extData.
     */
    public void uploadCdnError(final HashMap<String,String> map) {
            uploadCdnError(new JSONObject(map));
    }

    @JavascriptInterface
    public void uploadCdnError(final JSONObject jsonObject) {
        // The JSON is read later on the UI thread, so changes the caller makes to the object
        // before the runnable runs are seen.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //上传cdn检测日志到Unlock
                    String cdnUrl = jsonObject.getString("cdnUrl");
                    // Both cdnUrl and extData must be present. If either is missing, the upload is
                    // skipped and the exception is only logged.
                    String extData = jsonObject.getString("extData");
                    UnlockGame.getInstance().cdnResourcesRequestFlowError(mActivity, cdnUrl, extData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 打开反馈
     */
    @JavascriptInterface
    public void feedBackDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because JavaScript callers do not run on it.
                UnlockGame.getInstance().feedBackDialogPopUp(mActivity);
            }
        });
    }

    /**
     * UnlockGame客服
     */
    @JavascriptInterface
    public void openCustomerService() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnlockGame.getInstance().openCustomerServicePage(mActivity);
            }
        });
    }

    /**
     * 系统公告
     */
    @JavascriptInterface
    public void openBulletin() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnlockGame.getInstance().bulletinDialogPopUp(mActivity);
            }
        });
    }


    /**
     * 五星好评
     */
    @JavascriptInterface
    public void fiveStarPraiseDialogPopUp() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnlockGame.getInstance().fiveStarPraiseDialogPopUp(mActivity);
            }
        });
    }


    /**
     * 隐私协议、用户协议、权限管理、第三方共享清单
     * @param pageUrl pageUrl
     */
    @JavascriptInterface
    public void openLinks(final String pageUrl) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnlockGame.getInstance().openLinks(mActivity, pageUrl);
            }
        });
    }


    /**
     * 更多游戏窗口
     */
    @JavascriptInterface
    public boolean openMoreGame() {
        // Unlike the void page openers, this one calls UnlockGame directly on the caller's thread
        // so it can return the result synchronously.
        return UnlockGame.getInstance().openMoreGame(mActivity);
    }

    /**
     * google play 跳转商店评价
     */
    @JavascriptInterface
    public boolean openGooglePlayStore() {
        // Runs on the caller's thread and returns UnlockGame's boolean unchanged.
        return UnlockGame.getInstance().openGooglePlayStore(mActivity);
    }

    /**
     * facebook 打开粉丝专页
     * @param pageName
     */
    @JavascriptInterface
    public boolean openFacebookPage(String pageName) {
        // The page name is passed through unchecked; the result comes straight from UnlockGame.
        return UnlockGame.getInstance().openFacebookPage(mActivity, pageName);
    }

    /**
     * facebook 点赞粉丝专页
     */
    @JavascriptInterface
    public boolean fbLikeFanPage() {
        // Runs on the caller's thread, like the other boolean-returning openers.
        return UnlockGame.getInstance().fbLikeFanPage(mActivity);
    }

    /**
     * google play 应用内评价
     */
    @JavascriptInterface
    public void openInAppGooglePlayReviews() {
        // Posted to the UI thread, like the other void openers.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnlockGame.getInstance().openInAppGooglePlayReviews(mActivity);
            }
        });
    }

    /**
     * facebook fb分享
     * @param url
     * @param cb
     */
    public void fbShareLink(String url, final ChannelFbShareLinkCallback cb) {
        // Called on the caller's thread. The app name from Utils is sent as the share's second
        // text argument, with a fixed 0 before the url.
        UnlockGame.getInstance().fbShareLink(mActivity, 0, url, Utils.getAppName(mActivity), new ISDK.Callback<String>() {
            @Override
            public void onSuccess(String s) {
                cb.onSuccess(s);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                // Only the error message string reaches the channel callback.
                cb.onError(errorInfo.getMsg());
            }

            @Override
            public void onCancel() {
                // A cancel passes the literal "cancel" string.
                cb.onCancel("cancel");
            }
        });
    }


    /**
     * Builds {"code": n, "msg": ...} and calls one callback method chosen by the code. A code
     * other than 0, 1 or 2 still builds the object but calls nothing.
     */
    public void payCallback(int code) {
        //0:pay success,1 pay cancel,2 pay fail
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);

            if (code == 0) {
                result.put("msg", "pay success");
                mChannelPayCallback.onSuccess(result);
            }
            if (code == 2) {
                result.put("msg", "pay fail");
                mChannelPayCallback.onError(result);
            }
            if (code == 1) {
                result.put("msg", "pay cancel");
                mChannelPayCallback.onCancel(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param jsonStr
     *
     * 上报角色信息给unlock, 不做上报监听
     */
    @JavascriptInterface
    public void role(String jsonStr) {
        // A string that is not valid JSON is logged, and no report is made.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            submitUserInfo(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /*   角色数据上报逻辑
     * @param submitData submitData
     */
    public void submitUserInfo(JSONObject submitData) {
        try {
            // type, server_id and server_name are required for every report. If one is missing,
            // the outer catch only logs it and nothing is reported.
            String actionType = submitData.getString("type");
            String serverId = submitData.getString("server_id");
            String serverName = submitData.getString("server_name");
            String roleName = "";
            String roleId = "";
            // -1 is what the server-only report types keep, and also what role reports send when
            // the level cannot be read.
            int roleLevel = -1;

            try {
                // Role fields are skipped only for the exact strings selectServer and enterServer.
                // A differently cased enterServer still has its role fields read here, before it
                // matches the case-insensitive branch below.
                if (!"selectServer".equals(actionType) && !"enterServer".equals(actionType)) {
                    roleId = submitData.getString("role_id");
                    roleName = submitData.getString("role_name");
                    roleLevel = Integer.parseInt(submitData.getString("level"));
                }
            } catch (Exception e) {
                // A missing or non-numeric role field is swallowed, and the report still goes out
                // with whatever was read before the failure. For example, a valid role_id and
                // role_name with level "abc" sends roleLevel -1.
                e.printStackTrace();
            }

            // The type is matched exactly, except enterServer, which ignores case. An unknown type
            // reports nothing.
            if ("selectServer".equals(actionType)) {
                UnlockGame.getInstance().reportServerSelect(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, this.callback);
            } else if ("enterServer".equalsIgnoreCase(actionType)) {
                // Server reports take no role fields, so the defaults set above are not sent.
                UnlockGame.getInstance().reportServerEnter(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, this.callback);
            } else if ("createRole".equals(actionType)) {
                UnlockGame.getInstance().reportRoleCreate(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, roleId, roleName, roleLevel, this.callback);
            } else if ("enterGame".equals(actionType)) {
                UnlockGame.getInstance().reportRoleEnter(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, roleId, roleName, roleLevel, this.callback);
            } else if ("levelUp".equals(actionType)) {
                UnlockGame.getInstance().reportRoleLevelUp(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, roleId, roleName, roleLevel, this.callback);
            } else if ("completeNewbie".equals(actionType)) {
                UnlockGame.getInstance().reportRoleCompleteNewbie(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, roleId, roleName, roleLevel, this.callback);
            } else if ("completeAllTask".equals(actionType)) {
                UnlockGame.getInstance().reportRoleCompleteAllDailyTask(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, roleId, roleName, roleLevel, this.callback);
            } else if ("joinGameGuild".equals(actionType)) {
                UnlockGame.getInstance().reportRoleJoinGameGuild(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, roleId, roleName, roleLevel, this.callback);
            } else if ("exitGame".equals(actionType)) {
                // The channel's exitGame type is reported to UnlockGame as a role quit.
                UnlockGame.getInstance().reportRoleQuit(mActivity,
                        Utils.getAppName(mActivity),
                        serverId, serverName, roleId, roleName, roleLevel, this.callback);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One shared no-op callback for all role reports, so their results, errors and cancels are all
     * ignored.
     */
    private ISDK.Callback<String> callback = new ISDK.Callback<String>() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onSuccess(String s) {
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
        }
    };

    /**
     * Runs on the caller's thread. Product ids are passed as given, without checking for
     * duplicates.
     */
    public void getGoogleProducts(ArrayList<String> productIds, final ChannelProductsInfoCallback channelProductsInfoCallback) {

        UnlockGame.getInstance().getGoogleProducts(mActivity, productIds, new ISDK.Callback<HashMap<String, String>>() {
            @Override
            public void onSuccess(HashMap<String, String> products) {
                SHLog.w(products.toString());
                // The product map from UnlockGame is handed on unchanged after being logged.
                channelProductsInfoCallback.onSuccess(products);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                SHLog.w("error:" + errorInfo.getMsg());
                channelProductsInfoCallback.onError(errorInfo.getMsg());
            }

            @Override
            public void onCancel() {
                // Cancel reports the literal "cancel" to the channel and then logs it.
                channelProductsInfoCallback.onCancel("cancel");
                SHLog.w("cancel");
            }
        });
    }

    /**
     * The exit dialog is shown on the UI thread, and its outcome is reported through the channel
     * callback.
     */
    public void exitGame(final ChannelExitGameCallback callback) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                UnlockGame.getInstance().exitGameDialogPopUp(mActivity, new ISDK.ExitGameCallback() {
                    @Override
                    public void onExitGame() {
                        // Only a confirmed exit reports success, with true.
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onReturnGame(boolean isEnsure) {
                        // Returning to the game is reported as a cancel with an empty string,
                        // whatever isEnsure says.
                        callback.onCancel("");
                    }

                    @Override
                    public void onCancel() {
                        // Dismissing the dialog is reported the same way as returning to the game.
                        callback.onCancel("");
                    }
                });
            }
        });
    }

    /*
        app life api
     */
    public void sdkOnCreate(Bundle savedInstanceState) {
        // Throws if initChannelSDK was never called on this instance, and stops before UnlockGame
        // sees onCreate.
        if(!isInvokeInitChannelSDK){
            throw new RuntimeException("sdkOnCreate 执行之前需要调用sdk的初始化方法");
        }
        // The debug setting comes from SDKSettings.isCenterTest and is applied before onCreate is
        // forwarded.
        UnlockGame.getInstance().setDebug(SDKSettings.isCenterTest);
        UnlockGame.getInstance().onCreate(mActivity, savedInstanceState);
    }

    /**
     * Each sdkOn method forwards one Activity callback to UnlockGame, always with the current
     * Activity, so the host must call each one from its matching Activity method.
     */
    public void sdkOnPause() {
        UnlockGame.getInstance().onPause(mActivity);
    }

    public void sdkOnStart() {
        UnlockGame.getInstance().onStart(mActivity);
    }

    public void sdkOnStop() {
        UnlockGame.getInstance().onStop(mActivity);
    }

    public void sdkOnRestart() {
        UnlockGame.getInstance().onRestart(mActivity);
    }

    public void sdkOnWindowFocusChanged(boolean hasFocus) {
        UnlockGame.getInstance().onWindowFocusChanged(mActivity, hasFocus);
    }

    public void sdkOnResume() {
        UnlockGame.getInstance().onResume(mActivity);
    }

    public void sdkOnNewIntent(Intent intent){
        UnlockGame.getInstance().onNewIntent(mActivity, intent);
    }

    public void sdkOnRestoreInstanceState(Bundle savedInstanceState){
        UnlockGame.getInstance().onRestoreInstanceState(mActivity, savedInstanceState);
    }

    public void sdkOnDestroy() {
        // Forwards destruction, but the shared instance keeps its Activity reference until the
        // next getInstance call.
        UnlockGame.getInstance().onDestroy(mActivity);
    }

    public void sdkOnConfigurationChanged(Configuration newConfig) {
        UnlockGame.getInstance().onConfigurationChanged(mActivity, newConfig);
    }

    public void sdkOnSaveInstanceState(Bundle outState) {
        UnlockGame.getInstance().onSaveInstanceState(mActivity, outState);
    }

    public void sdkOnRequestPermissionsResult(int requestCode,
                                              String[] permissions,
                                              int[] grantResults) {
        UnlockGame.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns UnlockGame's own answer on whether it consumed the touch.
        return UnlockGame.getInstance().dispatchTouchEvent(mActivity, ev);
    }

    public void onBackPressed() {
        UnlockGame.getInstance().onBackPressed(mActivity);

    }

    public void sdkOnActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data){
        UnlockGame.getInstance().onActivityResult(mActivity, requestCode, resultCode, data);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return UnlockGame.getInstance().onTouchEvent(mActivity, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down is never forwarded and never reported as consumed, while key-up below is
        // forwarded.
        return false;
    }


    public boolean onKeyUp(int keyCode, KeyEvent event){
        // The boolean from UnlockGame is returned as is, so the host can tell whether the key was
        // handled.
        return UnlockGame.getInstance().onKeyUp(mActivity, keyCode, event);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu creation is left entirely to UnlockGame, with its result returned unchanged.
        return UnlockGame.getInstance().onCreateOptionsMenu(mActivity, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item handling is likewise delegated, and its result returned directly.
        return UnlockGame.getInstance().onOptionsItemSelected(mActivity, item);
    }
}
