/*
 * Test helpers shared by the Robolectric tests. They point the app's static CDN settings at a
 * local CdnServer, start MainActivity, and reach its private engine by reflection. They also run
 * the main looper until background work lands. sent and log then read back what the engine passed
 * to the page and what was logged under a tag.
 */
package com.lanrenia.sgldzgp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cdn.CdnServer;

/** Launches MainActivity as Android does, against a CDN served from a folder. */
class GameHarness {

    static final File SAMPLE_CDN = new File("stubs/cdn");

    static CdnServer serve(File root, int port) throws Exception {
        CdnServer cdn = new CdnServer(root, port);
        pointAt(cdn.url());
        return cdn;
    }

    static void pointAt(String url) {
        // This is static state: every later launch in the run uses this address until pointAt is
        // called again.
        Constant.CDN_URL = url;
        Constant.PARAMETER = "&resURL=" + url;
    }

    /** Android creates MainActivity; the views are read before the update can replace them. */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).create().get();
    }

    /** Launches against the sample CDN and waits until the game is opened. */
    static MainActivity openGame() throws Exception {
        serve(SAMPLE_CDN, 0);
        MainActivity activity = launch();
        waitFor(() -> engine(activity).url != null);
        return activity;
    }

    static EgretNativeAndroid engine(MainActivity activity) {
        try {
            // The field is looked up by name as a string, so renaming nativeAndroid in
            // MainActivity breaks every test that uses this.
            Field field = MainActivity.class.getDeclaredField("nativeAndroid");
            field.setAccessible(true);
            return (EgretNativeAndroid) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, where the app's background work posts, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, about ten seconds of sleeping, before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static List<String> sent(MainActivity activity, String name) {
        List<String> values = new ArrayList<>();
        // Each entry is a name and a value, and the values keep the order in which they were sent.
        for (String[] call : engine(activity).sentToPage) {
            if (call[0].equals(name)) {
                values.add(call[1]);
            }
        }
        return values;
    }

    static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
