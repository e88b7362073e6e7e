package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Egret native runtime, which is not rebuilt here. It draws nothing and loads no
 * page: it keeps the URL it was initialised with, the registered external interfaces and each
 * (name, value) sent to the page, in order, and lets a caller play the page's part through
 * callFromPage.
 */
public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public final Config config = new Config();
    public volatile String url;
    public final Map<String, INativePlayer.INativeInterface> interfaces = new ConcurrentHashMap<>();
    public final List<String[]> sentToPage = new ArrayList<>();
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    /**
     * Always true here, whatever the device's GL ES support.
     */
    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        this.url = url;
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String value) {
        // Readers of sentToPage need this same lock to see a consistent list.
        synchronized (sentToPage) {
            sentToPage.add(new String[]{name, value});
        }
    }

    /** The page calls the interface registered under name with message. */
    public void callFromPage(String name, String message) {
        interfaces.get(name).callback(message);
    }

    /**
     * pause and resume do nothing here.
     */
    public void pause() {
    }

    public void resume() {
    }
}
