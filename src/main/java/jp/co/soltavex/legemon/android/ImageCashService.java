/*
 * Caches bundled image assets as base64 strings in a SharedPreferences store so they need not be
 * re-read from assets. On each start, a worker thread compares the stored version with the app's
 * version name. Only when they differ does it re-encode every asset listed in
 * R.array.img_cash_target, prefixing each with its MIME prefix and storing it under the file name
 * without extension. The version is written in the same commit, so a matching version means the
 * cache was fully rebuilt. The service then stops itself.
 */
package jp.co.soltavex.legemon.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.IBinder;

import java.io.IOException;

import jp.co.soltavex.legemon.billing.AppLog;
import jp.co.soltavex.legemon.billing.GameUtils;

public class ImageCashService extends Service {

    private static final String logTag = ImageCashService.class.getSimpleName();
    private SharedPreferences cachePrefs;

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        AppLog.debug(logTag, "onStart");

        super.onStart(intent, startId);

        // Reading and encoding assets is file I/O, so it runs on a separate thread. stopSelf runs
        // only after caching finishes.
        new Thread(new Runnable() {
            public void run() {
                // Cacheが古いかどうか
                cacheImages();
                stopSelf();
            }
        }).start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(logTag, "onDestroy");
    }

    private void cacheImages() {
        AppLog.debug(logTag, "setImgCash start");

        AssetManager assetManager = getApplication().getAssets();
        String appVer = GameUtils.getAppVersionName(getPackageManager());
        if (cachePrefs == null) {
            cachePrefs = this.getSharedPreferences("legemon_contents_img_cash", MODE_PRIVATE);
        }
        String cashedVer = cachePrefs.getString("version", "");
        if (!cashedVer.equals(appVer)) {
            AppLog.debug(logTag, "new version!!!");
            SharedPreferences.Editor editor = cachePrefs.edit();
            for (String fileName : getResources().getStringArray(R.array.img_cash_target)) {
                AppLog.debug(logTag, "cash fileName=" + fileName);
                String base64;
                try {
                    base64 = GameUtils.encodeStreamBase64(assetManager.open("image/" + fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                    // An asset that fails to open is skipped and simply stays out of the cache,
                    // while the rest are still stored.
                    continue;
                }
                String prefix = GameUtils.getImageMimePrefix(fileName);
                String imgCode = prefix + base64;
                String dataName = GameUtils.removeImageExtensions(fileName);
                editor.putString(dataName, imgCode);
            }
            // The version is written with the images in one commit, so the rebuild is skipped
            // until the app version changes.
            editor.putString("version", appVer);
            editor.commit();
        }
    }
}
