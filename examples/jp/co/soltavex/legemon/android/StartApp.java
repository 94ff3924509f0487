/*
 * Walks the game's start-up path twice under Robolectric while ContentServer serves stubs/content
 * and the app's log goes to standard output. Each launch answers BootActivity's permission
 * requests, shows SplashActivity's loading image, runs the services the splash started, then
 * follows MainActivity until DownloadService stops, printing what each step left behind. Nothing
 * is cleared between launches, so the second sees the files and preferences the first wrote. The
 * AppHost calls keep Android's order: the splash's services run before DownloadService is
 * prepared, and DownloadService exists before MainActivity binds it.
 */
package jp.co.soltavex.legemon.android;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.co.soltavex.legemon.billing.GameUtils;
import standin.ContentServer;

/**
 * The app's start under Robolectric: the stand-in content server on stubs/content, then the app
 * launched twice as from the launcher, every permission allowed as a user taps it. Prints the
 * app's log and what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ContentServer content = ContentServer.start(new File("stubs/content"));
        try {
            AppHost.mountStorage();
            launch(content, 1);
            launch(content, 2);
        } finally {
            content.stop();
        }
    }

    private void launch(ContentServer content, int run) throws Exception {
        show(run, "launcher starts BootActivity");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, launcher).setup().get();
        // Each answer may open another request; once BootActivity is finishing it has none left,
        // and if it asks for nothing while still open, answerPermission fails the test.
        while (!boot.isFinishing()) {
            show(run, "BootActivity asks for " + AppHost.answerPermission(boot, true) + ": allowed");
        }
        SplashActivity splash = AppHost.follow(boot, SplashActivity.class);
        String[] loadingImages = new File(GameUtils.getExternalStorageDir() + "/download/legend-jp/info/li").list();
        int shown = splash.getSharedPreferences("loading_image_setting", 0).getInt("last_load_file_idx", -1);
        show(run, "SplashActivity shows loading image " + (loadingImages == null || loadingImages.length == 0
                ? "(none downloaded yet)" : loadingImages[shown]));
        AppHost.runStartedServices();
        SharedPreferences cache = splash.getSharedPreferences("legemon_contents_img_cash", 0);
        AppHost.waitFor(() -> cache.contains("version"));
        show(run, "ImageCashService cached " + cache.getAll().keySet());
        AppHost.prepareDownloadService();
        // Counted before this launch, so the subList below lists only the files served during it.
        int served = content.served.size();
        // The static flag keeps the first launch's value; clearing it shows whether this launch's
        // sync set it again.
        MainActivity.serviceComplete = false;
        AppHost.follow(splash, MainActivity.class);
        AppHost.waitFor(() -> !DownloadService.downloading);
        show(run, "MainActivity: sync complete " + MainActivity.serviceComplete + ", files downloaded "
                + content.served.subList(served, content.served.size()) + ", stats posted " + content.posts.size());
        for (String folder : new String[] {"", "/ei", "/li"}) {
            show(run, "download/legend-jp/info" + folder + ": "
                    + Arrays.toString(new File(GameUtils.getExternalStorageDir() + "/download/legend-jp/info" + folder).list()));
        }
    }

    private static void show(int run, String line) {
        System.out.println("=== start " + run + ": " + line);
    }
}
