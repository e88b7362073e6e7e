/*
 * Starts a game built on the Egret native runtime inside an Android activity, after first running
 * an update check against a remote base URL and setting up a third-party game SDK for login,
 * payment, sharing and notifications. On create it shows an update screen and initializes the SDK;
 * when the SDK reports success it downloads a manifest file and then a version file, compares each
 * with the copy bundled in assets or saved by an earlier update, and queues the resource files
 * that differ. Downloads run one at a time, each on its own thread, chaining to the next on
 * success and retrying on failure. When the queue is empty, the new manifest and version files are
 * copied into the update directory and the game is started. The running game's JavaScript calls
 * the named interfaces registered here, results go back to it through callExternalInterface, and
 * activity lifecycle, input and menu events are forwarded to the SDK.
 */
package com.lanrenia.sgldzgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dornebex.login.LoginResult;
import com.dornebex.sdk.SDKEntry;
import com.dornebex.sdk.callback.ExitCallback;
import com.dornebex.sdk.callback.FbShareLinkCallback;
import com.dornebex.sdk.callback.GoogleProductsInfoCallback;
import com.dornebex.sdk.callback.InitCallback;
import com.dornebex.sdk.callback.LoginCallback;
import com.dornebex.sdk.callback.LogoutCallback;
import com.dornebex.sdk.callback.PayCallback;
import com.google.gson.Gson;
import com.lanrenia.sgldzgp.broadcast.LocalNotificationManager;
import com.lanrenia.sgldzgp.constants.PayConst;
import com.lanrenia.sgldzgp.uploadUsers.UploadConst;
import com.lanrenia.sgldzgp.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private final String TAG = "totalwar";
    private EgretNativeAndroid  nativeAndroid;
    private SDKEntry sdkEntry;

    private TextView textView;
    private ImageView imageView;
    private Timer timer;

    /**
     * Root of the update mirror: resources are written under this path plus the directory form of
     * the base URL, and the same path is handed to the Egret runtime in gotoGame.
     */
    private String preloadPath = null;
    /**
     * Staging directory for freshly downloaded manifest and version files; they are only copied
     * into the mirror after every queued resource has arrived.
     */
    private String backUpPath = null;
    /**
     * Failure counter shared by all downloads in this run. It is only ever incremented, so after
     * the third failure in total, each later failure goes straight to the retry button.
     */
    private int normalSerFailedTimes = 0;
    /**
     * Set with failedType by onDownloadFailed and read by onDownloadClicked to decide which stage
     * to request again; failedType holds one of the Constant download types.
     */
    private boolean downFailed = false;
    private int failedType = 0;
    /**
     * These flags record whether the version or manifest comparison queued anything;
     * onPatchFinished copies a staged file into the mirror only when its flag is set.
     */
    private boolean versionChanged = false;
    private boolean manifestChanged = false;
    /**
     * Index into downloadList of the last resource that downloaded successfully; onUpdateActionEnd
     * continues from here and the retry button steps back from it.
     */
    private int index = 0;
    /**
     * Becomes true once the last queued resource has been written; checkFile does nothing until
     * then.
     */
    private boolean isOver = false;

    private boolean isInit=false;
    private boolean loginSuccessed=false;
    /**
     * Version map last saved in the mirror, or the bundled one when the mirror has none; it is
     * kept as a field after the comparison in onFileVersionDownloaded.
     */
    JSONObject updVer = null;
    /**
     * Relative paths of the resources still to fetch, in download order. Entries come first from
     * the manifest comparison and then from the version comparison, under a "resource/" prefix.
     */
    List<String> downloadList = new ArrayList<String>();
    private TextView label = null;
    private Button updateBtn = null;
    /**
     * Progress bar drawable from the update layout; updateProgress drives it through its level.
     */
    private ClipDrawable clipDrawable = null;
    private int imgCount = 0;
    /**
     * Only res[0] is used, as the loading overlay background in showLoadingImage.
     */
    int res[] = new int[] { R.drawable.p1, R.drawable.p2};
    /**
     * Filled from the SDK login result and later put into pay orders and role-login feedback; both
     * stay null until a login with code 0 succeeds.
     */
    private String uname;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole activity, including long update downloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        nativeAndroid = new EgretNativeAndroid(this);
        // The update layout must be the content view before the findViewById calls below; gotoGame
        // later replaces it with the Egret root layout.
        setContentView(R.layout.barview);

        clipDrawable = (ClipDrawable) ((ImageView)findViewById(R.id.imageViewBar)).getDrawable();
        label = findViewById(R.id.updlable);
        updateText(getString(R.string.sdk_init_tips));
        updateBtn = findViewById(R.id.upd_btn);
        // The retry button is shown by doTempFailed once failures reach the limit, and
        // onDownloadClicked hides it again.
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClicked();
            }
        });

        // The mirror and staging paths are stored in Constant and mirrored into fields before
        // initSDK, because the SDK's init-success callback calls preloadGame, which reads them.
        String cachePath = getCachePath(this);
        Constant.PreloadPath = cachePath + "/upd/";
        Constant.BackUpPath =  cachePath + "/backup/";

        preloadPath = Constant.PreloadPath;
        backUpPath = Constant.BackUpPath;

        // sdkEntry is only assigned inside initSDK, so sdkOnCreate and every other SDK forwarding
        // call depend on initSDK running first.
        initSDK();
        sdkEntry.sdkOnCreate(savedInstanceState);

    }

    public String getCachePath( Context context) {
        return  context.getCacheDir().getAbsolutePath();
    }

    /**
     * Gets the SDK singleton for this activity and initializes it. Success moves the label to the
     * update text and starts the manifest download; failure or error only shows a toast, so the
     * update never starts in that case.
     */
    public void initSDK(){
        sdkEntry = SDKEntry.getInstance(this);
        sdkEntry.initSDK(this,true,new InitCallback() {
            @Override
            public void onInitSuccess(int i, String s) {
                //初始化成功
                Log.i(TAG, this.getClass().getSimpleName()+": init success");
                updateText(getString(R.string.update_tips));
                preloadGame();
            }

            @Override
            public void onInitFailed(int i, String s) {
                //初始化失败
                Toast.makeText(MainActivity.this, "初始化失败！", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onInitError(String s) {
                Toast.makeText(MainActivity.this, "初始化错误！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds a full-screen loading image and a centred hint text over the Egret root layout. The
     * instanceof checks work as null checks, so repeated calls reuse the views already added and
     * only reset the background.
     */
    public void showLoadingImage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!(imageView instanceof ImageView)) {
                    imageView = new ImageView(MainActivity.this);
                    nativeAndroid.getRootFrameLayout().addView(imageView);
                }

                if (!(textView instanceof TextView)) {
                    textView = new TextView(MainActivity.this);
                    // The text is placed near the bottom later, in onWindowFocusChanged, using the
                    // layout height that is known by then.
                    textView.setText(R.string.load_tips);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(20);
                    nativeAndroid.getRootFrameLayout().addView(textView);
                    textView.setTextColor(Color.rgb( 255,255,255));
                }

                imageView.setBackgroundResource(res[0]);
            }
        });
    }

    /**
     * Cancels the timer field and removes the loading overlay views from the Egret layout, then
     * nulls them so showLoadingImage would build them again. It is called at the start of
     * doSdkLogin.
     */
    public void removeUI() {
        if (timer instanceof Timer) {
            timer.cancel();
            timer = null;
        }

        if (imageView instanceof ImageView) {
            nativeAndroid.getRootFrameLayout().removeView(imageView);
            imageView = null;
        }

        if (textView instanceof TextView) {
            nativeAndroid.getRootFrameLayout().removeView(textView);
            textView = null;
        }
    }

    /**
     * Starts SDK login. Only a success callback with code 0 marks the user logged in, stores the
     * account identity, passes the fastjson-serialized LoginResult to the game as "sdkLoginRes",
     * and asks the SDK for the prices of a fixed product list; failure and error both send an
     * empty string to "sdkLoginRes".
     */
    public void doSdkLogin(){
        removeUI();
        sdkEntry.login(this, new LoginCallback() {
            @Override
            public void onLoginSuccess(int i, LoginResult loginResult) {
                Log.i(TAG,"onLoginSuccess:  code = "+i);
                if (i==0) {
                    // Once set, the back key is handed to the game instead of ending the process;
                    // see onKeyDown.
                    loginSuccessed=true;
                    Log.i(TAG,this.getClass().getSimpleName() + ": login success");
                    uname = loginResult.getUname();
                    uid = loginResult.getUid();
                    String output = JSON.toJSONString(loginResult);
                    nativeAndroid.callExternalInterface("sdkLoginRes", output);
                    ArrayList<String> productIDList = new ArrayList<>();
                    // Builds 40 IDs, "glotk_1" up to "glotk_40"; the bound is inclusive.
                    for (int i2=1;i2<=40;i2++) {
                        productIDList.add("glotk_" + i2);
                    }
                    sdkEntry.getGoogleProducts(productIDList, new GoogleProductsInfoCallback() {
                                @Override
                                public void onSuccess(Map<String, String> map) {
                                    // Each map value is a JSON string for one product. Only its
                                    // "price" is kept, so the game receives an object such as
                                    // {"glotk_1": "<price>"}; a value that fails to parse or has
                                    // no price is logged and left out.
                                    Set<String> set = map.keySet();
                                    JSONObject obj = new JSONObject();
                                    for (String productIdKey : set) {
                                        try {
                                            String json = map.get(productIdKey);
                                            JSONObject purchase = new JSONObject(json);
                                            obj.put(productIdKey, purchase.getString("price"));
                                            Log.i(TAG, "onSuccess: productIdKey:" + productIdKey + "\t purchase:" + purchase);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.i(TAG, "onSuccess: obj:" + obj);
                                    String json = obj.toString();
                                    Log.i(TAG, "onSuccess: json:" + json);
                                    nativeAndroid.callExternalInterface("getGoogleProductsRes", json);
                                }

                                // Cancel and error leave the game without any
                                // "getGoogleProductsRes" call.
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onError(String s) {

                                }
                            }
                    );

                }
            }

            @Override
            public void onLoginFailed(int i, String s) {
                Log.e(TAG,this.getClass().getSimpleName()+": login fail, "+s);
                nativeAndroid.callExternalInterface("sdkLoginRes", "");
            }

            @Override
            public void onLoginError(String s) {
                Log.e(TAG,this.getClass().getSimpleName()+": login error, "+s);
                nativeAndroid.callExternalInterface("sdkLoginRes", "");
            }
        });
    }

    /**
     * This and the lifecycle overrides below run the platform step and also forward the event to
     * the SDK; the pause and resume overrides also pause or resume the Egret runtime.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        nativeAndroid.pause();
        sdkEntry.sdkOnPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        nativeAndroid.resume();
        sdkEntry.sdkOnResume();
    }

    /**
     * On API levels 12 to 18 it clears all system UI flags; on 19 and above it sets only the
     * fullscreen flag. Level 11 and below are left unchanged.
     */
    private void showBottomUIMenu()
    {
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19)
        { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(0);
        }
        else if (Build.VERSION.SDK_INT >= 19)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    // 当前Activity可以见的时候调用
    @Override
    protected void onStart() {
        super.onStart();
        sdkEntry.sdkOnStart();
    }

    // 当前Activity已经被停止，再次被启动的时候调用
    @Override
    protected void onRestart() {
        super.onRestart();
        sdkEntry.sdkOnRestart();
    }

    // 当前Activity不再可见的时候调用
    @Override
    protected void onStop() {
        sdkEntry.sdkOnStop();
        super.onStop();
    }

    // 当前Activity被销毁
    @Override
    protected void onDestroy() {
        sdkEntry.sdkOnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        sdkEntry.sdkOnActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        sdkEntry.sdkOnWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);

        if (textView instanceof TextView) {
            // Puts the hint text near the bottom by setting its top padding to the root layout
            // height minus 80 pixels. Focus changes come after layout, so the height is known by
            // then.
            textView.setPadding(0, nativeAndroid.getRootFrameLayout().getHeight() - 80, 0, 0);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        sdkEntry.sdkOnNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        sdkEntry.sdkOnRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        sdkEntry.sdkOnSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions ,int[] grantResults){
        sdkEntry.sdkOnRequestPermissionsResult(requestCode, permissions ,grantResults);
        super.onRequestPermissionsResult(requestCode, permissions ,grantResults);
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        sdkEntry.dispatchTouchEvent(motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * The back key is consumed in both cases. After a successful login the game gets a "touchBack"
     * call and decides what to do; before that, the process exits right away.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        System.out.println("初始化完成");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(loginSuccessed) {
                nativeAndroid.callExternalInterface("touchBack", "");
            }else {
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These four overrides return the SDK's answer directly, so the Activity defaults for touch,
     * key-up and menu handling are not consulted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return sdkEntry.onTouchEvent(event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return sdkEntry.onKeyUp(keyCode,event);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return sdkEntry.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return sdkEntry.onOptionsItemSelected(item);
    }


    /**
     * Registers every JavaScript-callable interface by name. It is called from gotoGame before the
     * runtime is initialized, so the interfaces are in place by the time the game script can call
     * them. Each callback receives the string the game passed.
     */
    private void setExternalInterfaces()
    {
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override public void callback(String message) {
                Log.e(TAG, "Native get onError message: " + message);
            }
        });


        // Lets the SDK run its exit flow and ends the process only when it reports true; otherwise
        // the game keeps running.
        nativeAndroid.setExternalInterface("notbackNotif",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // 退出游戏
                sdkEntry.exitGame(new ExitCallback() {
                                      @Override
                                      public void onExit(boolean b) {
                                          if (b) {
                                              System.exit(0);
                                          }
                                      }
                                  }
                );
            }
        });

        // Expects a JSON object with integer "id" and "afterSeconds" and string "title" and
        // "content". Any missing or mistyped field throws JSONException, which is logged, and
        // nothing is scheduled.
        nativeAndroid.setExternalInterface("setAlarmNotif",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.i(TAG,"setAlarmNotif");
                JSONObject obj;
                try {
                    obj = new JSONObject(message);
                    Integer id = obj.getInt("id"); //通知ID
                    Integer afterSeconds = obj.getInt("afterSeconds"); //通知倒计时
                    String title = obj.getString("title"); //标题
                    String content = obj.getString("content"); //内容
                    SetAlarmNotification(id, afterSeconds, title, content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        // The id must match the one used in setAlarmNotif for the same alarm.
        nativeAndroid.setExternalInterface("delAlarmNotif",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.i(TAG,"delAlarmNotif");
                JSONObject obj;
                try {
                    obj = new JSONObject(message);
                    Integer id = obj.getInt("id"); //通知ID
                    CancelLocalNotification(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        nativeAndroid.setExternalInterface("delAllAlarmNotif",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.i(TAG,"delAllAlarmNotif");
                CancelAllLocalNotification();
            }
        });

        //Js 返回 游戏角色信息
        nativeAndroid.setExternalInterface("uploadUserInfo",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                HashMap<String, String> userInfo =  new HashMap<String,String>();
                Gson gson = new Gson();
                UploadConst pc = gson.fromJson(message, UploadConst.class);
                userInfo.put("type",pc.type);
                userInfo.put("uname", pc.uname);
                userInfo.put("server_id", pc.server_id);
                userInfo.put("server_name", pc.server_name);
                userInfo.put("role_id", pc.role_id);
                userInfo.put("role_name", pc.role_name);
                userInfo.put("level", pc.level);
                userInfo.put("hasGold", pc.hasGold);
                userInfo.put("vipLevel", pc.vip_level);
                sdkEntry.submitUserInfo(userInfo);
            }
        });

        //登录
        nativeAndroid.setExternalInterface("doSdkLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.i(TAG,"doSdkLogin");
                doSdkLogin();
            }
        });

        //创建订单，调起支付
        nativeAndroid.setExternalInterface("pay",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Gson gson = new Gson();
                HashMap<String, Object> orderInfo =  new HashMap<String,Object>();

                PayConst pc = gson.fromJson(message, PayConst.class);
                orderInfo.put("uid",uid);
                orderInfo.put("uname",uname);

                orderInfo.put("role_id", pc.role_id);
                orderInfo.put("role_name", pc.role_name);
                orderInfo.put("role_level", pc.role_level);


                orderInfo.put("server_id", pc.server_id);
                orderInfo.put("server_name", pc.server_name);

                orderInfo.put("game_no", pc.game_no);
                orderInfo.put("pay_money", pc.order_money);
                orderInfo.put("order_desc", pc.product_desc);
                orderInfo.put("order_name", pc.order_name);
                orderInfo.put("product_name", pc.product_name);
                orderInfo.put("productId", pc.product_id);
                orderInfo.put("ext", pc.extra);
                orderInfo.put("ext1", pc.ext1);

                sdkEntry.pay(orderInfo, new PayCallback() {
                    @Override
                    public void onPaySuccess(int i, String s) {
                        Log.i(TAG, this.getClass().getSimpleName()+": pay success");
                        nativeAndroid.callExternalInterface("payResult", "success");
                    }

                    @Override
                    public void onPayFailed(int i, String s) {
                        Log.e(TAG,this.getClass().getSimpleName()+": pay fail, "+s);
                        nativeAndroid.callExternalInterface("payResult", "fail");
                    }

                    @Override
                    public void onPayError(String s) {
                        Log.e(TAG,this.getClass().getSimpleName()+": pay error, "+s);
                        nativeAndroid.callExternalInterface("payResult", "error");
                    }
                },MainActivity.this);
            }
        });

        //退出账号
        nativeAndroid.setExternalInterface("doLogout",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // A successful logout tells the game to return to account selection through
                // "switchAcc"; a failed logout sends nothing.
                sdkEntry.logOut(MainActivity.this, new LogoutCallback() {
                    @Override
                    public void onLogoutSuccess() {
                        nativeAndroid.callExternalInterface("switchAcc", "");
                    }

                    @Override
                    public void onLogoutFailed() {

                    }
                });
            }
        });

        //web游戏角色登录反馈，把游戏角色登录结果（成功或失败）上报给SDK
        nativeAndroid.setExternalInterface("loginFeedback",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.i(TAG,"loginFeedback"+message);
                JSONObject object;
                try {
                    object = new JSONObject(message);
                    Integer serverId = object.getInt("serverId");
                    boolean status = object.getBoolean("status");
                    sdkEntry.role_login_feedback(uname,serverId,status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //公告接口调用：公告窗口弹出
        nativeAndroid.setExternalInterface("showNotice",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                sdkEntry.showNotice(MainActivity.this);
            }
        });
        //FB分享
        nativeAndroid.setExternalInterface("fbShare",new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is passed to the SDK unchanged as the link to share; only result
                // code 0 is logged.
                sdkEntry.fbShareLink(message, new FbShareLinkCallback() {
                    @Override
                    public void result(int i, String s) {
                        if (i==0) {
                            Log.i(TAG, "分享成功");
                        }
                    }
                });
            }
        });

        //打开 FB 主页
        nativeAndroid.setExternalInterface("goFbHomePage", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
                sdkEntry.fbPage(message);
            }
        });
        //打开 Google Play 商店
        nativeAndroid.setExternalInterface("openGoogleShop", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                sdkEntry.openGooglePlayStore();
            }
        });
        // Only logs the call; nothing is opened.
        nativeAndroid.setExternalInterface("onShowFeedbackAndHelper", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.i(TAG,"onShowFeedbackAndHelper");
            }
        });
    }



    private void runUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * This helper and the two below post their change to the UI thread, because they are called
     * from download threads, the Timer thread and SDK callbacks.
     */
    private void updateText(final String text) {
        runUiThread(new Runnable() {
            @Override
            public void run() {
                label.setText(text);
            }
        });
    }

    private void updateBtnState(final int visibility) {
        runUiThread(new Runnable() {
            @Override
            public void run() {
                updateBtn.setVisibility(visibility);
            }
        });
    }

    private void updateProgress(final int progress) {
        runUiThread(new Runnable() {
            @Override
            public void run() {
                // ClipDrawable levels run from 0 to 10000, so a percent is multiplied by 100; for
                // example, 37 percent becomes level 3700.
                clipDrawable.setLevel(progress * 100);
            }
        });
    }

    // 下载类型: 10 = 版本文件, 30 = 资源文件, 40 = manifest 文件
    private void preloadGame() {
        // Step one of the update chain: fetch the manifest into the staging directory.
        // onFileManifestDownloaded then fetches the version file, which in turn starts the
        // resource queue.
        requestFile(Constant.NAME_MANIFEST, Constant.MANIFEST, 0);
    }

    /**
     * Downloads one file on a new thread. The URL comes from checkFinalUrl; the manifest and
     * version files go to the staging directory, and resources go into the mirror under the
     * directory form of the base URL. On HTTP 200 it streams the body to disk and hands off to the
     * next step for that type; any other status or exception goes to doTempFailed with the same
     * arguments.
     */
    private void downloadGameRes(final String url, final int index, final int type) {
        final String loadUrl = checkFinalUrl( url, false, type);
        String path = null;
        switch (type) {
            case Constant.MANIFEST:
                path = backUpPath + Constant.NAME_MANIFEST;
                break;
            case Constant.VER:
                path = backUpPath + Constant.NAME_VER;
                break;
            case Constant.RES:
                path = preloadPath + getFileDirByUrl(Constant.CDN_URL) + url;
                break;
        }
        final File file = new File(path);
        // The canonical-path check rejects a resource entry that would resolve outside the mirror,
        // for example one containing "..", and counts it as a failed download without opening a
        // connection.
        if (type == Constant.RES && !isInsideDir(new File(preloadPath + getFileDirByUrl(Constant.CDN_URL)), file)) {
            doTempFailed(type, index, url);
            return;
        }
        Runnable downloadFileThread = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    conn = (HttpURLConnection) new URL(loadUrl).openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    // Only exactly 200 counts as success; redirects and other 2xx codes go to the
                    // retry path.
                    if (conn.getResponseCode() == 200) {
                        is = conn.getInputStream();
                        AppUtils.createFile(file.getPath());
                        fos = new FileOutputStream(file);
                        byte[] buffer = new byte[4096];
                        int len = 0;
                        while ((len = is.read(buffer)) != -1){
                            fos.write(buffer, 0, len);
                        }
                        // The next step runs inside this try block on the same thread. An
                        // exception thrown while processing the file, or while starting the next
                        // request, is caught below and makes this same file count as failed and be
                        // requested again.
                        switch (type) {
                            case Constant.MANIFEST:
                                onFileManifestDownloaded(file);
                                break;
                            case Constant.VER:
                                onFileVersionDownloaded(file);
                                break;
                            default:
                                onSingleFileDownloaded(index);
                                break;
                        }
                    } else {
                        doTempFailed(type, index, url);
                    }

                } catch (Exception e) {
                    doTempFailed(type, index, url);
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null){ //关闭写入流
                            fos.close();
                        }
                        if (is != null){ //关闭读取流
                            is.close();
                        }
                        if (conn != null){
                            conn.disconnect();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        };
        new Thread(downloadFileThread).start();
    }

    /**
     * Collects the new manifest's "initial" and "game" entries and compares them with the saved
     * manifest: the copy in the mirror if present, otherwise the bundled asset. Each new entry
     * missing from the old set is queued as-is. It then requests the version file whatever the
     * result.
     */
    private void onFileManifestDownloaded(File file) {
        if (file == null) {
            onDownloadFailed(Constant.MANIFEST);
            return;
        }
        String fileStr = AppUtils.readFile(file);
        final JSONObject manifest = AppUtils.getJsonByStr(fileStr);
        JSONArray initialJson = AppUtils.getJsonArrayData("initial", manifest);
        JSONArray gameJson = AppUtils.getJsonArrayData("game", manifest);

        List<String> new_files = new ArrayList<String>();

        for (int i = 0 ; i < initialJson.length(); i ++) {
            try {
                new_files.add(initialJson.get(i).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0 ; i < gameJson.length(); i ++) {
            try {
                new_files.add(gameJson.get(i).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This bundled asset is the baseline; the mirror copy read below replaces it only when
        // isFileExistCfg accepts that path and it parses to a non-null object.
        JSONObject old_manifest = AppUtils.getJsonByStr(AppUtils.readAssetOrFile(this, "game/" + Constant.NAME_MANIFEST));
        JSONObject upd_manifest = null;

        if ( AppUtils.isFileExistCfg(this, preloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_MANIFEST, 2) ){
            upd_manifest = AppUtils.getJsonByStr(AppUtils.readAssetOrFile(this, preloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_MANIFEST));
        }
        if (upd_manifest != null) {
            old_manifest = upd_manifest;
        }

        JSONArray old_initial = AppUtils.getJsonArrayData("initial", old_manifest);
        JSONArray old_game = AppUtils.getJsonArrayData("game", old_manifest);

        // Keys and values are the same path, so the map works as a set for the lookup below;
        // duplicate paths collapse into one.
        Map<String, String> manifestMap =  new HashMap<String,String>();
        for (int i = 0 ; i < old_initial.length(); i ++) {
            try {
                manifestMap.put(old_initial.get(i).toString(), old_initial.get(i).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0 ; i < old_game.length(); i ++) {
            try {
                manifestMap.put(old_game.get(i).toString(), old_game.get(i).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < new_files.size(); i++) {
            String str = new_files.get(i);
            String path = manifestMap.get(str);

            if (path == null) {
                manifestChanged = true;
                downloadList.add(str);
            }
        }

        // The manifest comparison only adds to downloadList; the queue starts in
        // onFileVersionDownloaded, after the version comparison has also added its entries.
        requestFile(Constant.NAME_VER, Constant.VER, 0);

    }

    /**
     * Reads the new version map of path to integer, and the saved map from the mirror or the
     * bundled asset. It queues "resource/" plus each key whose number differs or that is new,
     * skipping any key that contains "/config.json". Then it starts the queue, or goes straight to
     * the game when nothing is queued at all.
     */
    private void onFileVersionDownloaded(File file) {
        if (file == null){
            // A null file records the manifest as the failed stage, so the retry button restarts
            // from the manifest download.
            onDownloadFailed(Constant.MANIFEST);
            return;
        }

        String fileStr = AppUtils.readFile(file);
        final JSONObject version = AppUtils.getJsonByStr(fileStr);

        Map<String,Integer> new_ver = new HashMap<String,Integer>();
        for (Iterator iterator = version.keys(); iterator.hasNext();) {
            String key = (String) iterator.next();
            try {
                // Values that are not integers throw, are logged, and are left out of the map, so
                // those keys are never compared.
                int old = version.getInt(key);
                new_ver.put(key, old);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject old_ver = AppUtils.getJsonByStr(AppUtils.readAssetOrFile(this, "game/" + Constant.NAME_VER));

        if ( AppUtils.isFileExistCfg(this, preloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_VER, 2) ){
            updVer = AppUtils.getJsonByStr(AppUtils.readAssetOrFile(this, preloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_VER));
        }

        if(updVer == null) updVer = old_ver;
        Map<String,Integer> old_ver_new = new HashMap<String,Integer>();
        for (Iterator iterator = updVer.keys(); iterator.hasNext();) {
            String key = (String) iterator.next();
            try {
                int old = updVer.getInt(key);
                old_ver_new.put(key, old);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (Map.Entry<String, Integer> entry : new_ver.entrySet()) {
            String key = entry.getKey();
            Integer ver = entry.getValue();

            Integer old = old_ver_new.get(key);
            // A key missing from the old map gives a null old value, which never equals ver, so
            // new keys are downloaded as well. For example, "a/b.png": 3 against an old 2 queues
            // "resource/a/b.png".
            if (!ver.equals(old)  && key.lastIndexOf("/config.json") == -1) {
                versionChanged = true;
                downloadList.add("resource/" + key);
            }
        }

        if(downloadList.size()>0) {
            updateText(getString(R.string.updateing_tips));
            requestFile(downloadList.get(0), Constant.RES, 0);
        }else {
            // With an empty queue neither change flag is set, so onPatchFinished would have
            // nothing to copy and the game starts directly.
            gotoGame();
        }

    }

    /**
     * Stores the failed stage for onDownloadClicked and shows the failure text; the retry button
     * itself is made visible by doTempFailed.
     */
    private void onDownloadFailed(int type) {
        downFailed = true;
        failedType = type;
        updateText(getString(R.string.update_fail_tips));
    }

    /**
     * Updates the bar before moving on, so the shown percentage counts this file as done.
     */
    private void onSingleFileDownloaded(int index) {
        updateProgress(getCurPercent(index));
        this.index = index;
        onUpdateActionEnd();
    }

    private void onUpdateActionEnd(){
        // For the last queued entry, index + 1 equals the queue size, which ends the chain;
        // otherwise the next entry is fetched on a new download thread.
        if ((index + 1) >= downloadList.size()) {
            isOver = true;
            checkFile();
            return;
        }
        int nextIndex = index + 1;
        requestFile(downloadList.get(nextIndex), Constant.RES, nextIndex);
    }

    /**
     * Starts onPatchFinished after 500 ms on a Timer thread, and only once isOver is set. The Timer
     * is cancelled after it, so its thread ends.
     */
    private void checkFile() {
        if (isOver) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onPatchFinished();
                    timer.cancel();
                }
            }, 500);
        }
    }

    /**
     * Percent of the queue finished once the file at index is done, using integer division: index
     * 2 of 8 gives (3 * 100) / 8 = 37. An empty or null list gives 0.
     */
    private int getCurPercent(int index) {
        int progress = 0;
        if (downloadList != null && downloadList.size() > 0) {
            progress = (int) Math.floor(((index + 1) * 100) / downloadList.size());
        }
        return progress;
    }

    /**
     * Fills the bar, checks OpenGL ES 2.0 support, sets the runtime config, registers the
     * interfaces, then on the UI thread loads the entry page and makes the Egret root layout the
     * content view, and finally queues the loading overlay.
     */
    private void gotoGame() {
        if(clipDrawable != null) {
            updateProgress(100);
        }
        // 检查是否支持OpenGL ES 2.0
        if(!nativeAndroid.checkGlEsVersion())
        {
            // gotoGame runs on a download or Timer thread, so the Toast is shown on the UI thread.
            runUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // 不显示fps
        nativeAndroid.config.showFPS = false;

        // fps刷新时间
        nativeAndroid.config.fpsLogTime = 30;

        nativeAndroid.config.disableNativeRender = true;

        // 不清除缓存文件
        nativeAndroid.config.clearCache = false;

        // 设置timeout的时间
        nativeAndroid.config.loadingTimeout = 0;
        // The runtime gets the same mirror root that the downloads and the copied manifest and
        // version files were written into.
        nativeAndroid.config.preloadPath = preloadPath;
        setExternalInterfaces();
        runUiThread(new Runnable() {
            @Override
            public void run() {
                // A random "?v=" value is put between the index page and the fixed parameters, so
                // every launch has a different query string. If initialize returns false, the
                // update screen stays as the content view.
                if (!nativeAndroid.initialize(Constant.CDN_URL + Constant.INDEX_PAGE + "?v=" + Math.random() + Constant.PARAMETER)) return;
                setContentView(nativeAndroid.getRootFrameLayout());
            }
        });
        // Both this and the block above post to the UI thread in order, so the overlay is added
        // after the root layout has become the content view.
        showLoadingImage();
    }


    /**
     * Retries the same request right away until the shared counter reaches 3, then shows the retry
     * button and records the failure. For example, two failures followed by one success and one
     * more failure give a count of 3, which stops the retries.
     */
    public void doTempFailed(int type, int index, String temUrl) {
        normalSerFailedTimes ++;
        if (normalSerFailedTimes >= 3) {
            updateBtnState(View.VISIBLE);
            onDownloadFailed(type);
        } else {
            requestFile(temUrl, type, index);
        }
    }

    /**
     * The trailing separator stops a sibling with a shared prefix from matching; for example,
     * "upd/x" would otherwise match "upd/xy/file". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static String getFileDirByUrl(String url){
        if (!url.equals("")){
            return url.substring(0,url.lastIndexOf('/')+1).replaceFirst("://", "/").replace(":", "#0A");
        }
        return "";
    }


    /**
     * Hides the button and restarts the failed stage. A failed resource stage restarts two entries
     * before the last successful index, floored at 0; for example, index 5 restarts at 3, and
     * index 1 restarts at 0. Without a recorded failure it restarts the resource queue from 0 if
     * there is one.
     */
    public void onDownloadClicked() {
        Log.i(TAG,"onDownloadClicked  "+downFailed+"   "+failedType);
        updateBtnState(View.INVISIBLE);
        if(downFailed) {
            downFailed = false;
            updateText(getString(R.string.updateing_tips));
            switch (failedType) {
                case Constant.MANIFEST:
                    requestFile(Constant.NAME_MANIFEST, Constant.MANIFEST, 0);
                    break;
                case Constant.VER:
                    requestFile(Constant.NAME_VER, Constant.VER, 0);
                    break;
                default:
                    int temIndex = 0;
                    if (this.index != 0) {
                        temIndex = this.index-2;
                        if(temIndex<0) temIndex=0;
                    }

                    requestFile(downloadList.get(temIndex), Constant.RES, temIndex);
                    break;
            }
        } else {
            if (downloadList != null && downloadList.size() > 0) {
                requestFile(downloadList.get(0), Constant.RES, 0);
            }
        }

    }

    public void requestFile(String url,int type,int index) {
        downloadGameRes(url, index, type);
    }

    /**
     * Only the three download types give a URL: the base URL, the relative path and a random "?v="
     * value, so cached responses are not reused. Any other type returns an empty string. The
     * optimization argument does not affect the result.
     */
    public String checkFinalUrl(String url, boolean optimization, int type) {
        String finalUrl = "";
        switch (type) {
            case Constant.MANIFEST:
            case Constant.VER:
            case Constant.RES:
                finalUrl = Constant.CDN_URL + url + "?v=" + Math.random();
                break;
        }
        return finalUrl;
    }




    /**
     * Runs on the Timer thread started by checkFile. The staged manifest and version files are
     * copied into the mirror only now, after every resource has arrived, so an interrupted update
     * keeps the old saved files and the same differences are found again on the next launch.
     */
    private void onPatchFinished() {
        if(manifestChanged) {
            AppUtils.copyFile(backUpPath + Constant.NAME_MANIFEST, preloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_MANIFEST);
        }
        if(versionChanged) {
            AppUtils.copyFile(backUpPath + Constant.NAME_VER, preloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_VER);
        }
        gotoGame();
    }




    /**
     * Uses the local notification plugin to set alarm to the local messages. **/
    public void SetAlarmNotification(int id, int afterSeconds, String title, String content) {
        // afterSeconds is a delay relative to now; the same id is what delAlarmNotif needs to
        // cancel this alarm. The application context is passed rather than the activity.
        LocalNotificationManager.getInstance().SetAlarmNotification(id, afterSeconds, title, content, getApplicationContext());
    }

    /** Cancel the local message alarm **/
    public void CancelLocalNotification(int id) {
        LocalNotificationManager.getInstance().CancelLocalNotification(id, getApplicationContext());
    }

    /** Cancel all local message alarm **/
    public void CancelAllLocalNotification() {
        // Cancels every local alarm through the notification manager, no matter which ids were
        // used to set them.
        LocalNotificationManager.getInstance().CancelAllLocalNotification(getApplicationContext());
    }

}
