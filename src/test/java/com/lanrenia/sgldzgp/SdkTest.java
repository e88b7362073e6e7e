/*
 * Drives the page-to-channel bridge from the page side. Each test opens the game against the
 * sample CDN and calls callFromPage with the page's message names and JSON. It then reads what the
 * channel logged under "UnlockGame", what SHLog and "totalwar" logged, and what the page was sent
 * back. Together the tests pin how SDKEntry and UnlockSDK reshape game data, which inputs are
 * dropped before the channel, and that lifecycle and input events are forwarded.
 */
package com.lanrenia.sgldzgp;

import static com.lanrenia.sgldzgp.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import android.os.Bundle;
import android.view.MotionEvent;

import com.dornebex.sdk.UnlockSDK;
import com.variable.sdk.unlockgame.UnlockGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * A complete order: every field the channel needs is present, and game_no is A100.
     */
    private static final String ORDER = "{\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":\"12\",\"server_id\":\"7\","
            + "\"server_name\":\"S7\",\"order_money\":\"4.99\",\"product_id\":\"glotk_3\",\"product_desc\":\"Gems\",\"game_no\":\"A100\"}";

    /**
     * Returns the last match rather than the first, since the log grows over a test, and null when
     * nothing matches.
     */
    private static String last(List<String> messages, String prefix) {
        String found = null;
        for (String message : messages) {
            if (message.startsWith(prefix)) {
                found = message;
            }
        }
        return found;
    }

    @Test
    public void loginSendsTheAccountThenThePrices() throws Exception {
        // The price is set on the channel before launch, so the price list sent after login
        // includes it.
        UnlockGame.getInstance().setProductPrice("glotk_3", "$0.99");
        MainActivity activity = openGame();
        engine(activity).callFromPage("doSdkLogin", "");

        assertEquals(0, engine(activity).getRootFrameLayout().getChildCount());
        JSONObject account = new JSONObject(sent(activity, "sdkLoginRes").get(0));
        assertTrue(account.getString("uid").startsWith("guest_"));
        assertEquals(account.getString("uid"), account.getString("uname"));
        assertEquals("USD", account.getString("monetaryunit"));
        // The page gets product id to price, serialized as JSON.
        assertEquals(Collections.singletonList("{\"glotk_3\":\"$0.99\"}"), sent(activity, "getGoogleProductsRes"));
    }

    @Test
    public void payAnswersByTheChannelRules() throws Exception {
        MainActivity activity = openGame();
        // setPaid(false) makes the channel answer with a failure while still logging payInApp;
        // true makes it answer with success.
        UnlockGame.getInstance().setPaid(false);
        engine(activity).callFromPage("pay", ORDER);
        UnlockGame.getInstance().setPaid(true);
        engine(activity).callFromPage("pay", ORDER);
        // The arguments in order are the money, the currency, the app label from Utils.getAppName,
        // the server id and name, the role id, name and level, the product and description fields,
        // game_no, and order_num with "_" and SDKSettings.gameId appended, so A100 with gameId 1
        // gives A100_1.
        assertEquals("payInApp [4.99, USD, Game Launcher, 7, S7, r1, Hero, 12, glotk_3, Gems, Gems, glotk_3, Gems, A100, A100_1]",
                last(log("UnlockGame"), "payInApp"));

        // A null order_money is dropped by withValues, and the channel then pays 1.0.
        engine(activity).callFromPage("pay", new JSONObject(ORDER).put("order_money", null).toString());
        assertEquals("payInApp [1.0, USD, Game Launcher, 7, S7, r1, Hero, 12, glotk_3, Gems, Gems, glotk_3, Gems, A100, A100_1]",
                last(log("UnlockGame"), "payInApp"));
        engine(activity).callFromPage("pay", new JSONObject(ORDER).put("server_id", null).toString());
        engine(activity).callFromPage("pay", new JSONObject(ORDER).put("role_level", "12.0").toString());
        engine(activity).callFromPage("pay", new JSONObject(ORDER).put("order_money", "free").toString());
        // A missing server_id, a non-integer level and non-numeric money are each rejected before
        // payInApp, so the count stays at 3.
        assertEquals(3, log("UnlockGame").stream().filter(m -> m.startsWith("payInApp")).count());
        // One result per pay call: the first call fails, the next two succeed, and the three
        // rejected orders fail.
        assertEquals(Arrays.asList("fail", "success", "success", "fail", "fail", "fail"), sent(activity, "payResult"));
    }

    @Test
    public void roleReportsReachTheirChannelCall() throws Exception {
        MainActivity activity = openGame();
        engine(activity).callFromPage("uploadUserInfo",
                "{\"type\":\"levelUp\",\"server_id\":\"7\",\"server_name\":\"S7\",\"role_id\":\"r1\",\"role_name\":\"Hero\",\"level\":\"13\"}");
        engine(activity).callFromPage("uploadUserInfo",
                "{\"type\":\"selectServer\",\"server_id\":\"7\",\"server_name\":\"S7\",\"role_id\":\"r1\"}");
        engine(activity).callFromPage("uploadUserInfo", "{\"type\":\"enterGame\",\"role_id\":\"r77\"}");

        List<String> calls = log("UnlockGame");
        // levelUp maps to reportRoleLevelUp with the role id, name and level.
        assertEquals("reportRoleLevelUp [Game Launcher, 7, S7, [r1, Hero, 13]]", last(calls, "reportRole"));
        // selectServer sends an empty role list.
        assertEquals("reportServerSelect [Game Launcher, 7, S7, []]", last(calls, "reportServer"));
        // The enterGame report lacks the server fields and adds no reportRole call.
        assertEquals(1, calls.stream().filter(m -> m.startsWith("reportRole")).count());
    }

    @Test
    public void logoutExitDialogAndBackKey() throws Exception {
        MainActivity activity = openGame();
        engine(activity).callFromPage("doLogout", "");
        // logOut answers success at once, and the page is told to switch account with an empty
        // value.
        assertEquals(Collections.singletonList(""), sent(activity, "switchAcc"));

        engine(activity).callFromPage("notbackNotif", "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button dismisses the dialog without finishing the Activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());

        engine(activity).callFromPage("doSdkLogin", "");
        // After login the back key is consumed and passed to the page as touchBack.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Collections.singletonList(""), sent(activity, "touchBack"));
    }

    @Test
    public void pageCallsReachTheChannel() throws Exception {
        openGame();
        // The second launch builds a new Activity, and getInstance hands it to UnlockSDK, so the
        // store intent checked below starts from this live one.
        MainActivity activity = openGame();
        engine(activity).callFromPage("showNotice", "");
        engine(activity).callFromPage("fbShare", "https://share.example/1");
        engine(activity).callFromPage("goFbHomePage", "fans");
        engine(activity).callFromPage("openGoogleShop", "");
        // The JSON has no uname, so role_login_feedback logs uname=null.
        engine(activity).callFromPage("loginFeedback", "{\"serverId\":3,\"status\":true}");
        engine(activity).callFromPage("@onError", "boom");
        engine(activity).callFromPage("onShowFeedbackAndHelper", "");

        // The Facebook call carries the page name appended to a base address, and the store call
        // builds a market URI from the package name.
        assertTrue(log("UnlockGame").containsAll(Arrays.asList("bulletinDialogPopUp []",
                "fbShareLink [0, https://share.example/1, Game Launcher]",
                "openFacebookPage [https://www.facebook.com/fans]",
                "openGooglePlayStore [market://details?id=com.lanrenia.sgldzgp]")));
        assertEquals("market://details?id=com.lanrenia.sgldzgp", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(log("SHLog").contains("role_login_feedback uname=null serverId=3 status=true"));
        assertTrue(log("totalwar").containsAll(Arrays.asList("Native get onError message: boom", "onShowFeedbackAndHelper")));
    }

    @Test
    public void lifecycleAndInputReachTheChannel() throws Exception {
        serve(SAMPLE_CDN, 0);
        // setup() runs create, start and resume, so the calls that follow replay a full trip into
        // the background and back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> engine(activity).url != null);
        controller.pause().stop().restart().start().resume().saveInstanceState(new Bundle());
        // ACTION_DOWN is 0, which the channel logs as dispatchTouchEvent [0].
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // KEYCODE_MENU is 82.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(activity).clickMenuItem(1);
        controller.pause().stop().destroy();

        assertTrue(log("UnlockGame").containsAll(Arrays.asList("onStart []", "onResume []", "onPause []", "onStop []",
                "onRestart []", "onSaveInstanceState [Bundle[{}]]", "dispatchTouchEvent [0]", "onKeyUp [82]",
                "onOptionsItemSelected [1]", "onDestroy []")));
    }

    @Test
    public void unlockSdkRules() throws Exception {
        UnlockSDK sdk = UnlockSDK.getInstance(openGame());
        // This JSON is cut off before its closing brace and reports nothing.
        sdk.role("{\"type\":\"createRole\"");
        // A missing role_name gives an empty name, and the level "x" gives -1.
        sdk.role("{\"type\":\"createRole\",\"server_id\":\"7\",\"server_name\":\"S7\",\"role_id\":\"r2\",\"level\":\"x\"}");
        sdk.uploadCdnError("{\"cdnUrl\":\"http://cdn.example/a.png\",\"extData\":\"404\"}");
        sdk.openLinks("https://terms.example");
        sdk.feedBackDialog();
        sdk.openCustomerService();
        sdk.fiveStarPraiseDialogPopUp();
        sdk.openInAppGooglePlayReviews();
        // openMoreGame searches the store by package name, and fbLikeFanPage opens the bare
        // Facebook base page.
        assertTrue(sdk.openMoreGame());
        assertTrue(sdk.fbLikeFanPage());
        assertTrue(log("UnlockGame").containsAll(Arrays.asList("reportRoleCreate [Game Launcher, 7, S7, [r2, , -1]]",
                "cdnResourcesRequestFlowError [http://cdn.example/a.png, 404]", "openLinks [https://terms.example]",
                "feedBackDialogPopUp []", "openCustomerServicePage []", "fiveStarPraiseDialogPopUp []",
                "openInAppGooglePlayReviews []", "openMoreGame [market://search?q=com.lanrenia.sgldzgp]",
                "fbLikeFanPage [https://www.facebook.com/]")));
        // Only the second role call reached reportRoleCreate.
        assertEquals(1, log("UnlockGame").stream().filter(m -> m.startsWith("reportRole")).count());
    }
}
