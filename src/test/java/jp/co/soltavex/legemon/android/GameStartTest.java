/*
 * Robolectric tests of the launch path, in which BootActivity asks for permissions, hands over to
 * SplashActivity, and that screen starts MainActivity and the download that syncs sound, animation
 * and loading images against the served file lists. launch() drives one whole start and waits for
 * the sync to end, so a test can launch twice and compare what the server served, what it was
 * posted and what lies in the storage folders. stored() and md5s() turn both sides into sorted
 * arrays that compare directly, because every stored file is named by the MD5 of its content.
 */
package jp.co.soltavex.legemon.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.soltavex.legemon.billing.GameUtils;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * A new copy of the served files and a new server for each test, so a file a test edits or
     * deletes never reaches the next test.
     */
    @Rule
    public ServedContent content = new ServedContent();

    /** Launches the app as the launcher does, every permission allowed, until the sync ends. */
    private SplashActivity launch() throws Exception {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        // Each call answers one pending request as allowed, so the loop works for any number of
        // permissions and ends once BootActivity finishes.
        while (!boot.isFinishing()) {
            AppHost.answerPermission(boot, true);
        }
        SplashActivity splash = AppHost.follow(boot, SplashActivity.class);
        // Drains every activity BootActivity started, because with all permissions allowed none of
        // them may be the app details settings screen.
        for (Intent started; (started = shadowOf(boot).getNextStartedActivity()) != null; ) {
            assertNotEquals("an allowed launch opened the settings screen",
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        }
        AppHost.prepareDownloadService();
        // The flag is static, so it is cleared here; otherwise a second launch in the same test
        // would still see the true left by the first.
        MainActivity.serviceComplete = false;
        AppHost.follow(splash, MainActivity.class);
        // Blocks until the download service clears its flag, so the served counts and stored files
        // read after launch() are final.
        AppHost.waitFor(() -> !DownloadService.downloading);
        return splash;
    }

    private static String[] stored(String dir) {
        // Only regular files are kept, so the ei and li subfolders are left out; the sound files
        // sit directly in the info folder, which is why stored("") is compared with the sound
        // list.
        String[] names = new File(GameUtils.getExternalStorageDir() + "/download/legend-jp/info" + dir).list(
                (d, name) -> new File(d, name).isFile());
        // File.list gives no fixed order, so the names are sorted to line up with the sorted
        // hashes from md5s().
        Arrays.sort(names);
        return names;
    }

    private String[] md5s(String dir) throws Exception {
        File[] files = new File(content.files, dir).listFiles();
        String[] md5s = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The hash of each served file; after a full sync this set must equal the set of
            // stored file names.
            md5s[i] = GameUtils.md5Hex(Files.readAllBytes(files[i].toPath()));
        }
        Arrays.sort(md5s);
        return md5s;
    }

    @Test
    public void deniedPermissionOpensSettingsAndComingBackAsksAgainFromTheFirst() {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        // The phone state permission is asked first and storage second; denying storage opens the
        // app's details settings screen for a result.
        assertEquals(Manifest.permission.READ_PHONE_STATE, AppHost.answerPermission(boot, true));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppHost.answerPermission(boot, false));
        Intent settings = shadowOf(boot).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:jp.co.soltavex.legemon.android", settings.getData().toString());

        // Coming back from settings, even with RESULT_CANCELED, makes BootActivity ask for storage
        // again, and allowing it lets the launch go on to SplashActivity.
        shadowOf(boot).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppHost.answerPermission(boot, true));
        AppHost.follow(boot, SplashActivity.class);
    }

    @Test
    public void firstStartDownloadsEveryListedFileAndSecondDownloadsNothing() throws Exception {
        launch();
        assertTrue(MainActivity.serviceComplete);
        assertArrayEquals(md5s("1e6eb/android/sound"), stored(""));
        assertArrayEquals(md5s("1e6eb/android/anim_image"), stored("/ei"));
        assertArrayEquals(md5s("1e6eb/android/loading_image"), stored("/li"));
        // A first start posts exactly once, to the download registration, with userId=null because
        // no user is stored yet.
        assertEquals(1, content.server.posts.size());
        assertTrue(content.server.posts.get(0).startsWith("api.example /game/download/regist userId=null&"));

        int servedBefore = content.server.served.size();
        launch();
        assertTrue(MainActivity.serviceComplete);
        // On the second launch every stored file already matches its listed hash, so nothing is
        // served and nothing more is posted.
        assertEquals(servedBefore, content.server.served.size());
        assertEquals(1, content.server.posts.size());
    }

    @Test
    public void changedFileIsFetchedAgainAndDroppedFileIsDeleted() throws Exception {
        launch();
        // One sound file changes on the server and one loading image is dropped; the next launch
        // must fetch just that sound file and remove the dropped image locally.
        Files.write(new File(content.files, "1e6eb/android/sound/button_1.ogg").toPath(), new byte[] {1, 2, 3});
        assertTrue(new File(content.files, "1e6eb/android/loading_image/loading_02.png").delete());
        int servedBefore = content.server.served.size();

        launch();
        assertTrue(MainActivity.serviceComplete);
        assertEquals(Arrays.asList("/1e6eb/android/sound/button_1.ogg"),
                content.server.served.subList(servedBefore, content.server.served.size()));
        assertArrayEquals(md5s("1e6eb/android/sound"), stored(""));
        assertArrayEquals(md5s("1e6eb/android/loading_image"), stored("/li"));
    }

    @Test
    public void storedFileWhoseContentNoLongerMatchesIsFetchedAgain() throws Exception {
        launch();
        String name = stored("/ei")[0];
        // The stored file keeps its hash name but its content changes to a single byte, so the
        // next launch must fetch it again; afterwards the name matches the content's MD5 once
        // more.
        Files.write(new File(GameUtils.getExternalStorageDir() + "/download/legend-jp/info/ei/" + name).toPath(), new byte[] {9});
        int servedBefore = content.server.served.size();

        launch();
        assertEquals(1, content.server.served.size() - servedBefore);
        assertEquals(name, GameUtils.md5Hex(GameUtils.readFileBytes(GameUtils.getExternalStorageDir() + "/download/legend-jp/info/ei/" + name)));
    }

    @Test
    public void unreachableListStopsTheSyncAndDeletesNothing() throws Exception {
        launch();
        // With the server stopped the list cannot be read, so the sync does not complete and the
        // two files in each image folder stay.
        content.server.stop();
        launch();
        assertFalse(MainActivity.serviceComplete);
        assertEquals(2, stored("/ei").length);
        assertEquals(2, stored("/li").length);
        content.restart();
    }

    @Test
    public void imageCacheStoresOneDataUriPerListedImageOncePerVersion() throws Exception {
        // ImageCashService keeps one entry per listed image in its preferences plus "version",
        // which makes 3 entries, each value a base64 data URI of the asset's PNG bytes.
        Robolectric.buildService(ImageCashService.class).create().startCommand(0, 1);
        SharedPreferences cache = AppHost.app().getSharedPreferences("legemon_contents_img_cash", 0);
        AppHost.waitFor(() -> cache.contains("version"));
        assertEquals("1.0", cache.getString("version", null));
        assertEquals(3, cache.getAll().size());
        byte[] png = AppHost.app().getAssets().open("image/btn_start.png").readAllBytes();
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(png), cache.getString("btn_start", null));

        // The version is unchanged, so a second run must not rewrite the planted value; nothing
        // signals that it is done, so the test sleeps before checking.
        cache.edit().putString("frame_card", "old").commit();
        Robolectric.buildService(ImageCashService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        assertEquals("old", cache.getString("frame_card", null));
    }

    @Test
    public void splashShowsALoadingImageOtherThanLastTime() throws Exception {
        launch();
        SharedPreferences setting = AppHost.app().getSharedPreferences("loading_image_setting", 0);
        // The index of the last loading image shown; the -1 default makes a missing key count as
        // its own value, and the second launch must store a different index.
        int first = setting.getInt("last_load_file_idx", -1);
        SplashActivity splash = launch();
        int second = setting.getInt("last_load_file_idx", -1);
        assertNotEquals(first, second);
        assertNotNull(((ImageView) splash.findViewById(R.id.loading_image)).getDrawable());
    }
}
