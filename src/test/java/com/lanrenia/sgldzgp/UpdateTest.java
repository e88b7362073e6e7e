/*
 * Starts MainActivity against a local CdnServer and checks the update it runs: which paths it
 * requests, which files land in the update folder under the cache dir, and what URL and settings
 * reach the engine. Each test serves a folder, launches, then waits until the engine holds a URL
 * or the retry button shows. The last two tests call AppUtils directly.
 */
package com.lanrenia.sgldzgp;

import static com.lanrenia.sgldzgp.GameHarness.*;
import static org.junit.Assert.*;

import android.graphics.drawable.ClipDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.sgldzgp.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cdn.CdnServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File updateDir(MainActivity activity) {
        String url = Constant.CDN_URL.replaceFirst("://", "/").replace(":", "#0A");
        return new File(activity.getCacheDir(), "upd/" + url);
    }

    /** A CDN that holds just what the app bundles. */
    private File baselineCdn() throws Exception {
        File root = tmp.newFolder("cdn");
        // Files.copy does not create parent folders, so resource must exist before version.json is
        // copied into it.
        new File(root, "resource").mkdir();
        // Serving the bundled copies unchanged means the versions compare equal, so a start
        // against this CDN should request these two files and nothing else.
        for (String name : new String[]{"manifest.json", "resource/version.json"}) {
            Files.copy(new File("src/main/assets/game/" + name).toPath(), new File(root, name).toPath());
        }
        return root;
    }

    @Test
    public void startInitsSdkAndAnUpToDateInstallOpensTheGame() throws Exception {
        CdnServer cdn = serve(baselineCdn(), 0);
        MainActivity activity = launch();
        TextView label = activity.findViewById(R.id.updlable);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.upd_btn).getVisibility());
        // UnlockGame logs each call as its name plus Arrays.deepToString of the arguments, so
        // setDebug(true) reads "setDebug [true]" and onCreate with no saved state reads "onCreate
        // [null]".
        assertTrue(log("UnlockGame").containsAll(Arrays.asList("setDebug [true]", "onCreate [null]")));
        // Only EgretNativeAndroid.initialize sets url, so a non-null url means the game was handed
        // to the engine.
        waitFor(() -> engine(activity).url != null);
        assertEquals(activity.getString(R.string.update_tips), label.getText().toString());
        // The log holds every path in arrival order, so equality here also proves nothing else was
        // downloaded.
        assertEquals(Arrays.asList("/manifest.json", "/resource/version.json"), cdn.requested);
    }

    @Test
    public void hotUpdateDownloadsOnlyNewAndChangedFilesThenOpensGame() throws Exception {
        CdnServer cdn = serve(SAMPLE_CDN, 0);
        MainActivity activity = launch();
        ImageView bar = activity.findViewById(R.id.imageViewBar);
        waitFor(() -> engine(activity).url != null);

        // A snapshot, since CdnServer appends to the list from its own thread.
        List<String> requested = new ArrayList<>(cdn.requested);
        // The manifest and version file come first and in order; the downloads after them are
        // sorted before comparing because their order is not asserted.
        assertEquals(Arrays.asList("/manifest.json", "/resource/version.json"), requested.subList(0, 2));
        assertEquals(Arrays.asList("/js/battle.min.js", "/resource/assets/map.png", "/resource/assets/sword.png"),
                requested.subList(2, requested.size()).stream().sorted().toList());
        File dir = updateDir(activity);
        assertTrue(new File(dir, "js/battle.min.js").isFile());
        assertTrue(new File(dir, "resource/assets/sword.png").isFile());
        // A file that was not downloaded is not written, so the update folder holds only what was
        // fetched.
        assertFalse(new File(dir, "resource/config/config.json").exists());
        // 10000 is ClipDrawable's full level, so the progress bar ended full.
        assertEquals(10000, ((ClipDrawable) bar.getDrawable()).getLevel());
        // The manifest and version file are kept byte for byte as served; the second launch below
        // relies on them to find nothing new.
        for (String name : new String[]{"manifest.json", "resource/version.json"}) {
            assertArrayEquals(Files.readAllBytes(new File(SAMPLE_CDN, name).toPath()),
                    Files.readAllBytes(new File(dir, name).toPath()));
        }

        FrameLayout root = engine(activity).getRootFrameLayout();
        assertTrue(engine(activity).url.startsWith(Constant.CDN_URL + "android.html?v="));
        assertTrue(engine(activity).url.endsWith("&resURL=" + Constant.CDN_URL));
        assertEquals(preloadPath(activity), engine(activity).config.preloadPath);
        assertTrue(engine(activity).interfaces.keySet().containsAll(Arrays.asList("doSdkLogin", "pay", "setAlarmNotif")));
        // The engine's root frame becomes the first child of the activity content, and its second
        // child is the loading text.
        assertSame(root, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(2, root.getChildCount());
        assertEquals(activity.getString(R.string.load_tips), ((TextView) root.getChildAt(1)).getText().toString());

        // The installed copies are now the baseline: a second start downloads nothing.
        cdn.requested.clear();
        MainActivity again = launch();
        waitFor(() -> engine(again).url != null);
        assertEquals(Arrays.asList("/manifest.json", "/resource/version.json"), cdn.requested);
    }

    private static String preloadPath(MainActivity activity) {
        // The expected Config.preloadPath: the cache dir's absolute path plus "/upd/", the parent
        // of the folder updateDir returns.
        return activity.getCacheDir().getAbsolutePath() + "/upd/";
    }

    @Test
    public void failedRequestsShowRetryWhichResumesTheUpdate() throws Exception {
        // Takes a free port from the OS and closes the socket at once, so requests to it are
        // refused until serve binds the same port below.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + port + "/");
        MainActivity activity = launch();
        View retry = activity.findViewById(R.id.upd_btn);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.update_fail_tips), text(activity, R.id.updlable));

        // Bringing the CDN up on that same port and clicking retry must carry the update through
        // to the engine.
        serve(SAMPLE_CDN, port);
        retry.performClick();
        waitFor(() -> engine(activity).url != null);
        assertEquals(View.INVISIBLE, retry.getVisibility());
        assertTrue(new File(updateDir(activity), "resource/version.json").isFile());
    }

    @Test
    public void nameOutsideTheUpdateDirIsNeverWritten() throws Exception {
        File root = baselineCdn();
        Files.write(new File(root, "manifest.json").toPath(), "{\"initial\": [\"../../escape.js\"], \"game\": []}".getBytes());
        Files.write(new File(root, "escape.js").toPath(), "x".getBytes());
        CdnServer cdn = serve(root, 0);
        MainActivity activity = launch();
        View retry = activity.findViewById(R.id.upd_btn);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);

        // escape.js is never even requested: the update stops after the two version files, shows
        // retry and never opens the engine.
        assertEquals(Arrays.asList("/manifest.json", "/resource/version.json"), cdn.requested);
        assertFalse(new File(activity.getCacheDir(), "upd/escape.js").exists());
        assertNull(engine(activity).url);
    }

    @Test
    public void updateRulesOfAppUtils() throws Exception {
        MainActivity activity = launch();
        File installed = new File(Constant.PreloadPath, "x/manifest.json");
        AppUtils.writerFile("{}", installed.getPath());
        // The cases pin down the third argument: 2 finds the written file by path only, 1 finds
        // names in the bundled game assets only, 0 finds either, and 3 or an empty name finds
        // nothing.
        assertTrue(AppUtils.isFileExistCfg(activity, installed.getPath(), 2));
        assertFalse(AppUtils.isFileExistCfg(activity, installed.getPath(), 1));
        assertTrue(AppUtils.isFileExistCfg(activity, installed.getPath(), 0));
        assertTrue(AppUtils.isFileExistCfg(activity, "resource/version.json", 1));
        assertTrue(AppUtils.isFileExistCfg(activity, "resource/version.json", 0));
        assertTrue(AppUtils.isFileExistCfg(activity, "manifest.json", 1));
        assertFalse(AppUtils.isFileExistCfg(activity, "resource/version.json", 2));
        assertFalse(AppUtils.isFileExistCfg(activity, installed.getPath(), 3));
        assertFalse(AppUtils.isFileExistCfg(activity, "", 0));

        // Only the digits count: "1.2.3" gives 123 and "v10" gives 10, while no digits or null
        // gives 0.
        assertEquals(123, AppUtils.getVerNumCfg("1.2.3"));
        assertEquals(10, AppUtils.getVerNumCfg("v10"));
        assertEquals(0, AppUtils.getVerNumCfg("abc"));
        assertEquals(0, AppUtils.getVerNumCfg(null));

        // The JSON helpers answer null, or 0 for an int, on unparsable text, a null object, a
        // missing key or a value of the wrong type.
        assertNull(AppUtils.getJsonByStr("not json"));
        assertEquals(0, AppUtils.getJsonIntData("a", AppUtils.getJsonByStr("{\"a\":\"b\"}")));
        assertNull(AppUtils.getJsonArrayData("game", null));
        assertNull(AppUtils.getJsonStringData("a", AppUtils.getJsonByStr("{}")));
        // readAssetOrFile reads a path on disk, and gives null for an asset name that does not
        // exist.
        assertEquals("{}", AppUtils.readAssetOrFile(activity, installed.getPath()));
        assertNull(AppUtils.readAssetOrFile(activity, "game/missing.json"));
    }

    @Test
    public void appUtilsFilesMd5AndVersion() throws Exception {
        File dir = tmp.newFolder("files");
        // saveFile creates the missing folder a and returns the written file.
        File saved = AppUtils.saveFile(dir + "/a/b.txt", "abc".getBytes());
        assertEquals("abc", AppUtils.readFile(saved));
        // These are the well-known MD5 digests of "abc" and "a" in lowercase hex; a folder gives
        // null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.getFileMD5(saved));
        assertNull(AppUtils.getFileMD5(dir));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtils.getFileMD5(AppUtils.saveFile(dir + "/a.txt", "a".getBytes())));
        AppUtils.copyFile(saved.getPath(), dir + "/c/d.txt");
        assertEquals("abc", AppUtils.readFile(new File(dir, "c/d.txt")));

        AppUtils.saveFile(dir + "/m.json", "{\"initial\":[\"a.js\"],\"game\":[\"b.js\",\"c.js\"],\"x\":1}".getBytes());
        // The copy keeps only the initial and game lists, prefixing each name with "./", and drops
        // other keys such as x.
        AppUtils.copyManifestFile(dir + "/m.json", dir + "/out/m.json");
        JSONObject manifest = new JSONObject(AppUtils.readFile(new File(dir, "out/m.json")));
        assertEquals("./a.js", manifest.getJSONArray("initial").getString(0));
        assertEquals("./c.js", manifest.getJSONArray("game").getString(1));
        assertFalse(manifest.has("x"));
        AppUtils.saveFile(dir + "/bad.json", "not json".getBytes());
        // Unparsable input leaves the earlier output as it was.
        AppUtils.copyManifestFile(dir + "/bad.json", dir + "/out/m.json");
        assertEquals(manifest.toString(), new JSONObject(AppUtils.readFile(new File(dir, "out/m.json"))).toString());
        AppUtils.deleteDir(dir.getPath());
        assertFalse(dir.exists());

        assertEquals(17, AppUtils.getAPKVersion(RuntimeEnvironment.getApplication()));
        assertEquals("17.0", AppUtils.getAPKVersionName(RuntimeEnvironment.getApplication()));
    }
}
