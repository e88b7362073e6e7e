/*
 * Builds MainActivity by hand through an ActivityController so a watcher can sit on the label
 * between create and start. Afterwards it pumps the main looper until the engine has a URL, walks
 * the update folder and stops the server.
 */
package com.lanrenia.sgldzgp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import cdn.CdnServer;

/**
 * Starts the app in its host, Android as Robolectric runs it: serves the sample CDN (stubs/cdn) on
 * 127.0.0.1, points Constant.CDN_URL at it, launches MainActivity, lets the update run and the game
 * open, and prints the label's texts, the files the update wrote and the URL the engine was given.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CdnServer cdn = GameHarness.serve(GameHarness.SAMPLE_CDN, 0);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        TextView label = activity.findViewById(R.id.updlable);
        System.out.println("label: " + label.getText());
        // Prints each text the label takes after create, once per change.
        label.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                System.out.println("label: " + s);
            }
        });
        // The update starts only from these later lifecycle steps, so the watcher above sees every
        // text it sets.
        controller.start().resume().visible();

        EgretNativeAndroid engine = GameHarness.engine(activity);
        // At most 500 rounds of idle plus a 20 ms sleep, about 10 s; idling runs the main-looper
        // work posted meanwhile, and if time runs out the URL prints as null.
        for (int i = 0; i < 500 && engine.url == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Path upd = new File(activity.getCacheDir(), "upd").toPath();
        // Files.walk throws NoSuchFileException if upd does not exist.
        try (Stream<Path> files = Files.walk(upd)) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("written: " + upd.relativize(f)));
        }
        System.out.println("engine URL: " + engine.url);
        cdn.stop();
    }
}
