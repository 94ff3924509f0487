/*
 * Keeps three sets of downloaded content on external storage in step with lists that a content
 * server publishes: audio files under info, and image files under the ei and li subdirectories. A
 * bound client calls startDownload, which runs SyncTask off the main thread. For each section,
 * SyncTask fetches the remote list, compares each entry against a name-to-md5 mapping in a
 * SharedPreferences store and against the md5 of the file on disk, downloads what is missing or
 * stale, and deletes files whose names are no longer listed. Success across every step is tracked
 * in allSucceeded. Only when it stays true does the task report download statistics, stop the
 * service and flag completion to MainActivity.
 */
package jp.co.soltavex.legemon.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import jp.co.soltavex.legemon.billing.AppLog;
import jp.co.soltavex.legemon.billing.GameUtils;

public class DownloadService extends Service {

    private static final String logTag = DownloadService.class.getSimpleName();
    /**
     * Static so other classes can poll it. It is set on the main thread in onPreExecute and
     * cleared in finishDownload whether or not the run succeeded.
     */
    public static boolean downloading = false;
    /**
     * Reset to true at the start of each run. Any failed fetch, rejected name or failed download
     * sets it false. It is read on the main thread in finishDownload after doInBackground returns.
     */
    private boolean allSucceeded = true;
    /**
     * Lazily opened by the matching load*Keys method. Each store maps a data name without
     * extension to the md5 string that is also the file name on disk.
     */
    private SharedPreferences legendPrefs;
    private SharedPreferences legemonPrefsEi;
    private SharedPreferences legemonPrefsLi;
    private Context context;
    /**
     * Static switch that makes each fetch method request the debug list instead of the release
     * list.
     */
    public static boolean debugMode = false;

    public IBinder onBind (Intent intent) {
        return new LocalBinder ();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the context that SyncTask uses to open the preference stores, then starts the
     * background run. Calling this again while a run is active starts a second task that shares
     * the same fields.
     */
    public void startDownload(Context argContext, boolean argForced) {

        context = argContext;
        (new SyncTask()).execute();
    }

    /**
     * Returned from onBind, so a bound client can get the service instance and call startDownload
     * on it.
     */
    class LocalBinder extends Binder {
        DownloadService getService () {
            return DownloadService.this;
        }
    }

    /**
     * Accepts a file name only if, after canonicalising, it resolves to a path strictly below
     * baseDir. With baseDir "/sd/info", "abc" gives "/sd/info/abc" and passes, while "../x" gives
     * "/sd/x" and fails. "." resolves to baseDir itself, which lacks the trailing separator and
     * also fails. Null, empty or unresolvable names return false.
     */
    private static boolean isInsideDirectory (String baseDir, String fileName) {
        if (fileName == null || "".equals(fileName)) {
            return false;
        }
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = new File(baseDir, fileName).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the store on first use and returns its keys, or null when the store is empty. SyncTask
     * calls this before it reads legendPrefs, so the call is what makes the field non-null there.
     */
    private ArrayList<String> loadLegendKeys(Context context) {
        if (legendPrefs == null) {
            legendPrefs = context.getSharedPreferences ("legend_contents", MODE_PRIVATE);
        }
        // The cast is unchecked; only the key set is used, so the value types never matter.
        Map<String, String> keyMap = (Map<String, String>) legendPrefs.getAll();

        ArrayList<String> keyList = null;
        if (keyMap != null && keyMap.size() > 0) {
            keyList = new ArrayList<String> ();
            for (String key : keyMap.keySet()) {
                keyList.add(key);
            }
        }

        return keyList;
    }

    /**
     * Same pattern as loadLegendKeys for the ei image store. It returns null when the store is
     * empty and sets legemonPrefsEi as a side effect.
     */
    private ArrayList<String> loadEiKeys(Context context) {

        if (legemonPrefsEi == null) {
            legemonPrefsEi = context.getSharedPreferences("legemon_contents_ei", MODE_PRIVATE);
        }
        Map<String, String> keyMap = (Map<String, String>) legemonPrefsEi.getAll();

        ArrayList<String> keyList = null;
        if (keyMap != null && keyMap.size() > 0) {
            keyList = new ArrayList<String> ();
            for (String key : keyMap.keySet()) {
                keyList.add(key);
            }
        }

        return keyList;
    }

    /**
     * Same pattern for the li image store. It must run before the li section reads legemonPrefsLi.
     */
    private ArrayList<String> loadLiKeys(Context context) {

        if (legemonPrefsLi == null) {
            legemonPrefsLi = context.getSharedPreferences("legemon_contents_li", MODE_PRIVATE);
        }
        Map<String, String> keyMap = (Map<String, String>) legemonPrefsLi.getAll();
        ArrayList<String> keyList = null;
        if (keyMap != null && keyMap.size() > 0) {
            keyList = new ArrayList<String> ();
            for (String key : keyMap.keySet()) {
                keyList.add(key);
            }
        }

        return keyList;
    }

    /**
     * Downloads the audio list and parses it through GameUtils. On a non-200 status it returns a
     * one-element list whose error is "status ng". On any exception, including no network, the
     * error is "exception". SyncTask treats a non-empty error on element 0 as failure of the whole
     * run.
     */
    private ArrayList<ServerEndpoint> fetchResourceList () {
        HttpClient client = new DefaultHttpClient ();
        HttpGet getMethod;
        if (debugMode) {
            getMethod = new HttpGet ("https://content-cdn.example/1e6eb/android/debug/json/updateResources.json");
        } else {
            getMethod = new HttpGet ("https://content-cdn.example/1e6eb/android/updateResources.json");
        }

        ArrayList<ServerEndpoint> serverList = null;
        try {
            HttpResponse response = client.execute (getMethod);
            if (HttpStatus.SC_OK == response.getStatusLine ().getStatusCode ()) {
                ByteArrayOutputStream readStream = new ByteArrayOutputStream ();
                response.getEntity ().writeTo (readStream);
                serverList = GameUtils.parseMusicData(readStream.toString ());
            } else {
                serverList = new ArrayList<ServerEndpoint>();
                ServerEndpoint server = new ServerEndpoint();
                server.error = "status ng";
                serverList.add(server);
            }
        } catch (UnknownHostException e){
            // unknow host exception。ネットワークに接続されていない場合はこちらが発生する
            AppLog.debug (logTag, e.getMessage (), e);
            serverList = new ArrayList<ServerEndpoint>();
            ServerEndpoint server = new ServerEndpoint();
            server.error = "exception";
            serverList.add(server);
        } catch (Exception e) {
            AppLog.debug (logTag, e.getMessage (), e);
            serverList = new ArrayList<ServerEndpoint>();
            ServerEndpoint server = new ServerEndpoint();
            server.error = "exception";
            serverList.add(server);
        } finally {
            // Shuts the client down on every path, because a new client is created per call.
            client.getConnectionManager().shutdown();
        }
        return serverList;
    }

    /**
     * Same request and error convention as fetchResourceList, but for the ei image list, parsed
     * with parseFileInfos into ServerUrl entries.
     */
    private ArrayList<ServerUrl> fetchImgResourceList () {
        HttpClient client = new DefaultHttpClient ();
        HttpGet getMethod;
        if (debugMode) {
            getMethod = new HttpGet ("https://content-cdn.example/1e6eb/android/debug/json/updateImgResources.json");
        } else {
            getMethod = new HttpGet ("https://content-cdn.example/1e6eb/android/anim_image/updateImgResources.json");
        }

        ArrayList<ServerUrl> serverList = null;
        try {
            HttpResponse response = client.execute (getMethod);
            if (HttpStatus.SC_OK == response.getStatusLine ().getStatusCode ()) {
                ByteArrayOutputStream readStream = new ByteArrayOutputStream ();
                response.getEntity ().writeTo (readStream);
                serverList = GameUtils.parseFileInfos(readStream.toString ());
            } else {
                serverList = new ArrayList<ServerUrl>();
                ServerUrl server = new ServerUrl();
                server.error = "status ng";
                serverList.add(server);
            }
        } catch (UnknownHostException e){
            // unknow host exception。ネットワークに接続されていない場合はこちらが発生する
            AppLog.debug (logTag, e.getMessage (), e);
            serverList = new ArrayList<ServerUrl>();
            ServerUrl server = new ServerUrl();
            server.error = "exception";
            serverList.add(server);
        } catch (Exception e) {
            AppLog.debug (logTag, e.getMessage (), e);
            serverList = new ArrayList<ServerUrl>();
            ServerUrl server = new ServerUrl();
            server.error = "exception";
            serverList.add(server);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return serverList;
    }

    /**
     * Same request and error convention for the li image list, which feeds the third section of
     * SyncTask.
     */
    private ArrayList<ServerUrl> fetchLoadingImgResourceList () {
        HttpClient client = new DefaultHttpClient ();
        HttpGet getMethod;
        if (debugMode) {
            getMethod = new HttpGet ("https://content-cdn.example/1e6eb/android/debug/json/updateLoadingImgResources.json");
        } else {
            getMethod = new HttpGet ("https://content-cdn.example/1e6eb/android/loading_image/updateLoadingImgResources.json");
        }

        ArrayList<ServerUrl> serverList = null;
        try {
            HttpResponse response = client.execute (getMethod);
            if (HttpStatus.SC_OK == response.getStatusLine ().getStatusCode ()) {
                ByteArrayOutputStream readStream = new ByteArrayOutputStream ();
                response.getEntity ().writeTo (readStream);
                serverList = GameUtils.parseFileInfos(readStream.toString ());
            } else {
                serverList = new ArrayList<ServerUrl>();
                ServerUrl server = new ServerUrl();
                server.error = "status ng";
                serverList.add(server);
            }
        } catch (UnknownHostException e){
            // unknow host exception。ネットワークに接続されていない場合はこちらが発生する
            AppLog.debug (logTag, e.getMessage (), e);
            serverList = new ArrayList<ServerUrl>();
            ServerUrl server = new ServerUrl();
            server.error = "exception";
            serverList.add(server);
        } catch (Exception e) {
            AppLog.debug (logTag, e.getMessage (), e);
            serverList = new ArrayList<ServerUrl>();
            ServerUrl server = new ServerUrl();
            server.error = "exception";
            serverList.add(server);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return serverList;
    }

    /**
     * Runs the three sections in order: audio, then ei images, then li images. A failed list fetch
     * returns at once and skips every later section.
     */
    class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so callers see downloading as true as
            // soon as execute is called.
            downloading = true;
        }

        @Override
        protected Void doInBackground(Void... argValues) {

            // Creating the ei and li directories first lets the listFiles calls and the downloads
            // below find them. The audio directory is their parent.
            GameUtils.createDirectory(GameUtils.getExternalStorageDir() + "/download/legend-jp/info/ei");
            GameUtils.createDirectory(GameUtils.getExternalStorageDir() + "/download/legend-jp/info/li");

            allSucceeded = true;
            AppLog.debug("------------ download start !!!! --------", "start");
            // Beyond logging, these three calls open all three preference stores. Removing them
            // would leave the prefs fields null when they are read below.
            AppLog.debug("--------- keyList --------", "" + loadLegendKeys(context));
            AppLog.debug("--------- keyListImg --------", "" + loadEiKeys(context));
            AppLog.debug("--------- keyListLoadingImg --------", "" + loadLiKeys(context));

            // Resetting both counters here means postDownloadStats measures only this run. A zero
            // byte count there means nothing new was reported.
            GameUtils.totalDownloadedBytes = 0;
            GameUtils.lastUpdateTime = System.currentTimeMillis();
            ArrayList<ServerEndpoint> serverList = fetchResourceList ();

            // サーバーから返ってきてるデータのチェック
            // 接続エラーやそのほかのエラーが発生した場合はここでエラーとして終了
            if (serverList != null && serverList.size() > 0
                    && serverList.get(0).error != null
                    && !"".equals(serverList.get(0).error)) {
                // Leaving allSucceeded false means finishDownload neither stops the service nor
                // sets serviceComplete, so a later startDownload can retry everything.
                allSucceeded = false;
                return null;
            }
            if (serverList != null && serverList.size() > 0) {

                String key;
                Map<String, String> remoteFilesMap = new HashMap<String, String>();

                ServerEndpoint server;
                String filePath;
                String dataName;
                String md5;

                for (int i=0; i<serverList.size(); i++) {
                    server = serverList.get(i);

                    // md5 を hash map に保存
                    key = server.md5;
                    // The md5 doubles as the on-disk file name. This set therefore decides, after
                    // the loop, which local files are still wanted.
                    remoteFilesMap.put(key, "exist");

                    // 1. ファイルのデータがDB上に未登録の場合
                    // 2. ファイルのデータがDB上に登録済みでファイル自体が存在する場合
                    // 3. ファイルのデータがDB上に登録済みでファイルが存在しない場合

                    if (server.dataName == null) {
                        server.dataName = "";
                    }
                    // Strips the extension to form the key that recordLegendFile also writes. For
                    // example, "title.ogg" is looked up as "title".
                    dataName = server.dataName.replace(".ogg", "");
                    // The stored value is the md5 file name written by the last successful
                    // download of this entry.
                    filePath = legendPrefs.getString(dataName, "");

                    if (filePath == null || "".equals(filePath)) {
                        AppLog.debug(logTag, "A file does not exist in DB fileName:" + server.dataName);
                        recordLegendFile(server);
                    } else {

                        if (GameUtils.fileExists(GameUtils.getExternalStorageDir() + "/download/legend-jp/info/" + filePath)) {
                            try {
                                md5 = GameUtils.md5Hex(GameUtils.readFileBytes(GameUtils.getExternalStorageDir() + "/download/legend-jp/info/" + filePath));
                                // A mismatch means the local file differs from the listed version.
                                // The new file is written under the new md5 name and the mapping
                                // is updated, while the old file is removed by the cleanup below.
                                if (!server.md5.equals(md5)) {
                                    AppLog.debug(logTag, "md5 difference !! downloading fileName:" + server.dataName);
                                    recordLegendFile(server);
                                }
                            } catch (Exception e) {
                                AppLog.error (logTag, e.getMessage (), e);
                                // A file that cannot be read or hashed is treated like a stale one
                                // and downloaded again.
                                recordLegendFile(server);
                            }
                        } else {
                            AppLog.debug(logTag, "file does not exist fileName:" + server.dataName);
                            recordLegendFile(server);
                        }
                    }
                }

                // もう不要なファイルを削除する。
                ArrayList<String> keys = GameUtils.listFileNames("/download/legend-jp/info");
                // Local names are md5s, so any name absent from this run's list is obsolete. "ei"
                // is skipped because it is the image subdirectory inside the same folder.
                if (keys != null && keys.size() > 0) {
                    for (int i=0;i<keys.size(); i++) {
                        String mark = remoteFilesMap.get(keys.get(i));
                        if ((mark == null || "".equals(mark)) && !"ei".equals(keys.get(i))) {
                            GameUtils.deleteFileIfExists(GameUtils.getExternalStorageDir() + "/download/legend-jp/info/" + keys.get(i));
                            AppLog.debug("--------- delete file -----------", "del.bgm:" +  keys.get(i));
                        }
                    }
                }
            }



            // アニメ画像のダウンロード部
            ArrayList<ServerUrl> imgList = fetchImgResourceList ();

            // エラーチェック
            if (imgList != null && imgList.size() > 0
                    && imgList.get(0).error != null
                    && !"".equals(imgList.get(0).error)) {
                allSucceeded = false;
                return null;
            }
            if (imgList != null && imgList.size() > 0) {

                String key;
                Map<String, String> remoteFilesMap = new HashMap<String, String>();

                ServerUrl server;
                String filePath;
                String dataName;
                String md5;
                // Base directory for the ei section, used for the existence check, the hashing and
                // the cleanup.
                String _imgPath = GameUtils.getExternalStorageDir() + "/download/legend-jp/info/ei";

                for (int i=0; i<imgList.size(); i++) {
                    server = imgList.get(i);

                    // md5 を hash map に保存
                    key = server.md5;
                    remoteFilesMap.put(key, "exist");

                    if (server.dataName == null) {
                        server.dataName = "";
                    }
                    // Keys drop the image extension the same way recordEiFile does, so lookup and
                    // store agree.
                    dataName = GameUtils.removeImageExtensions(server.dataName);
                    filePath = legemonPrefsEi.getString(dataName, "");

                    // Three outcomes follow: no mapping, a mapping whose file is missing, or a
                    // present file whose md5 differs. All of them download. A present file with a
                    // matching md5 is left untouched.
                    if (filePath == null || "".equals(filePath)) {
                        AppLog.debug(logTag, "A file does not exist in DB fileName:" + server.dataName);
                        recordEiFile(server);
                    } else {
                        if (GameUtils.fileExists(_imgPath + "/" + filePath)) {
                            try {
                                md5 = GameUtils.md5Hex(GameUtils.readFileBytes (_imgPath + "/" + filePath));
                                if (!server.md5.equals(md5)) {
                                    AppLog.debug(logTag, "md5 difference !! downloading fileName:" + server.dataName + " real md5:" + md5);
                                    recordEiFile(server);
                                }
                            } catch (Exception e) {
                                AppLog.error (logTag, e.getMessage (), e);
                                recordEiFile(server);
                            }
                        } else {
                            AppLog.debug(logTag, "file does not exist fileName:" + server.dataName);
                            recordEiFile(server);
                        }
                    }
                }
                // もう不要なファイルを削除する。
                File f = new File(_imgPath);
                // Every entry not named by a current md5 is deleted, including older versions
                // replaced earlier in this loop. A null listing, such as a missing directory,
                // skips the cleanup.
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String mark = remoteFilesMap.get(file.getName());
                        if (mark == null || "".equals(mark)) {
                            file.delete();
                        }
                    }
                }
            }



            // ローディング画像のダウンロード部
            ArrayList<ServerUrl> loadingImgList = fetchLoadingImgResourceList ();

            // エラーチェック
            if (loadingImgList != null && loadingImgList.size() > 0
                    && loadingImgList.get(0).error != null
                    && !"".equals(loadingImgList.get(0).error)) {
                allSucceeded = false;
                return null;
            }
            if (loadingImgList != null && loadingImgList.size() > 0) {

                String key;
                Map<String, String> remoteFilesMap = new HashMap<String, String>();

                ServerUrl server;
                String filePath;
                String dataName;
                String md5;
                // Base directory for the li section. The steps mirror the ei section with the li
                // store and recordLiFile.
                String _imgPath = GameUtils.getExternalStorageDir() + "/download/legend-jp/info/li";

                for (int i=0; i<loadingImgList.size(); i++) {
                    server = loadingImgList.get(i);

                    // md5 を hash map に保存
                    key = server.md5;
                    remoteFilesMap.put(key, "exist");

                    // 1. ファイルのデータがDB上に未登録の場合
                    // 2. ファイルのデータがDB上に登録済みでファイルそのものが存在する場合
                    // 3. ファイルのデータがDB上に登録済みでファイルが存在しない場合

                    if (server.dataName == null) {
                        server.dataName = "";
                    }
                    // Uses the same extension stripping as recordLiFile, so the key written after
                    // a download is the one read here on the next run.
                    dataName = GameUtils.removeImageExtensions(server.dataName);
                    filePath = legemonPrefsLi.getString(dataName, "");

                    if (filePath == null || "".equals(filePath)) {
                        AppLog.debug(logTag, "A file does not exist in DB fileName:" + server.dataName);
                        recordLiFile(server);
                    } else {
                        if (GameUtils.fileExists(_imgPath + "/" + filePath)) {
                            try {
                                md5 = GameUtils.md5Hex(GameUtils.readFileBytes (_imgPath + "/" + filePath));
                                // The local file is hashed in full and compared to the listed md5.
                                // Any difference or read error triggers recordLiFile.
                                if (!server.md5.equals(md5)) {
                                    AppLog.debug(logTag, "md5 difference !! downloading fileName:" + server.dataName + " real md5:" + md5);
                                    recordLiFile(server);
                                }
                            } catch (Exception e) {
                                AppLog.error (logTag, e.getMessage (), e);
                                recordLiFile(server);
                            }
                        } else {
                            AppLog.debug(logTag, "file does not exist fileName:" + server.dataName);
                            recordLiFile(server);
                        }
                    }
                }
                // もう不要なファイルを削除する。
                File f = new File(_imgPath);
                // Same cleanup rule as the ei section: files whose names are not in this run's md5
                // set are removed.
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String mark = remoteFilesMap.get(file.getName());
                        if (mark == null || "".equals(mark)) {
                            file.delete();
                        }
                    }
                }
            }
            // Statistics are sent only when all three sections completed without a failure. The
            // call makes a network request, so it has to happen here on the background thread.
            if (allSucceeded) {
                // 通信はメインスレッドでは行えないのでここで送信する
                postDownloadStats();
            }
            return null;
        }

        @Override
        protected void onPostExecute (Void aVoid) {
            // Runs on the main thread with doInBackground's null result.
            finishDownload(aVoid);
        }

        protected void finishDownload(Void aVoid) {
            // Failures leave the service running and serviceComplete unchanged. downloading is
            // still cleared so a new run can be started.
            if (allSucceeded) {
                // 全てのファイルの更新が成功した場合のみ完了扱いにする
                AppLog.debug(logTag, "download compleate !!");
                stopSelf();
                MainActivity.serviceComplete = true;
            }

            downloading = false;
        }

        /**
         * Posts form-encoded statistics to the URL built by MainActivity. It returns early when
         * this run downloaded no bytes or when getDefaultServerId returns 3.
         */
        void postDownloadStats () {
            if (GameUtils.totalDownloadedBytes == 0 || 3 == GameUtils.getDefaultServerId()) {
                return;
            }

            PrintStream resultWriter = null;
            OutputStream os = null;
            HttpURLConnection con = null;
            try {
                URL url = new URL(MainActivity.buildRegistDownloadUrl());
                con = (HttpURLConnection)url.openConnection();
                // setDoOutput makes the connection send the body as a POST. Both timeouts bound
                // how long the background task can wait.
                con.setDoOutput(true);
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                os = con.getOutputStream();

                StringBuilder sb = new StringBuilder();
                sb.append("userId=");
                // userId is always sent as the literal text "null".
                sb.append("null");
                sb.append("&");
                sb.append("osVersion=");
                sb.append(Build.VERSION.RELEASE);
                sb.append("&");
                sb.append("deviceName=");
                sb.append(Build.MODEL);
                sb.append("&");
                sb.append("downloadKB=");
                // Integer division rounds down, and a non-zero total under 1024 bytes is raised to
                // 1. For example, 500 bytes becomes 0 and is sent as 1, while 2048 bytes is sent
                // as 2.
                long totalDownloadedKb = GameUtils.totalDownloadedBytes / 1024;
                if (totalDownloadedKb == 0) {
                    totalDownloadedKb = 1;
                }
                sb.append(totalDownloadedKb + "");
                sb.append("&");
                sb.append("downloadMilliSecond=");
                // Elapsed time since doInBackground reset lastUpdateTime. It covers list fetches,
                // hashing and downloads, not just transfer time.
                long downloadMiliSec = System.currentTimeMillis() - GameUtils.lastUpdateTime;
                sb.append(downloadMiliSec + "");
                sb.append("&");
                sb.append("accessType=");
                ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // With no connection, or a type other than Wi-Fi or mobile, accessType is sent
                // with an empty value.
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        sb.append("WIFI");
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        sb.append("MOBILE");
                    }
                }
                sb.append("&");
                sb.append("volumePercent=");
                AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
                float currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Uses float division before truncating. For example, volume 7 of a maximum of 15
                // gives 46.67, which is sent as 46.
                sb.append((int)((currentVolume / maxVolume * 100)) + "");

                AppLog.debug(logTag, "postStr:" + sb);

                resultWriter = new PrintStream(os);
                resultWriter.print(sb.toString());

                // Reading the response code completes the request. The code is only logged, and
                // failures are printed without affecting allSucceeded.
                int resCode = con.getResponseCode();
                AppLog.debug(logTag, "resCode is " + resCode);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each close is guarded, so a failure at any earlier step still releases the
                // stream and the connection.
                if (resultWriter != null) {
                    resultWriter.close();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(logTag, e.getMessage());
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        /**
         * The md5 is used as the target file name, so it is first checked to resolve inside the
         * info directory. A rejected name or failed download marks the run as failed, and the loop
         * continues with the next entry.
         */
        private void recordLegendFile (ServerEndpoint server) {
            if (!isInsideDirectory(GameUtils.getExternalStorageDir () + "/download/legend-jp/" + "info", server.md5)) {
                allSucceeded = false;
                return;
            }
            if (GameUtils.downloadFile (server.toUrl (),
                    GameUtils.getExternalStorageDir () + "/download/legend-jp/" + "info" + "/" + server.md5)) {

                // The mapping is written only after a successful download, so an interrupted run
                // leaves the old mapping. The next run then downloads the file again.
                SharedPreferences.Editor editor = legendPrefs.edit ();
                String dataName = server.dataName.replace (".ogg", "");
                editor.putString (dataName, server.md5);
                editor.commit ();
                AppLog.debug("----- file path -----", "filePath:" + server.filePath);
                AppLog.debug("----- data name -----", "dataName:" + dataName);
                AppLog.debug("----- md5 ------", "md5:" + server.md5);

            } else {
                allSucceeded = false;
            }
        }

        /**
         * Same as recordLegendFile, but for the ei directory and store. Keys are stripped of image
         * extensions rather than ".ogg".
         */
        private void recordEiFile (ServerUrl server) {
            if (!isInsideDirectory(GameUtils.getExternalStorageDir () + "/download/legend-jp/" + "info" + "/ei", server.md5)) {
                allSucceeded = false;
                return;
            }
            if (GameUtils.downloadFile (server.toUrl (),
                    GameUtils.getExternalStorageDir () + "/download/legend-jp/" + "info" + "/ei/" + server.md5)) {

                SharedPreferences.Editor editor = legemonPrefsEi.edit ();
                String dataName = GameUtils.removeImageExtensions(server.dataName);
                editor.putString (dataName, server.md5);
                editor.commit ();
                AppLog.debug("----- file path -----", "filePath:" + server.filePath);
                AppLog.debug("----- data name -----", "dataName:" + dataName);
                AppLog.debug("----- md5 ------", "md5:" + server.md5);

            } else {
                allSucceeded = false;
            }
        }

        /**
         * Same as recordEiFile, but for the li directory and the legemonPrefsLi store.
         */
        private void recordLiFile (ServerUrl server) {
            if (!isInsideDirectory(GameUtils.getExternalStorageDir () + "/download/legend-jp/" + "info" + "/li", server.md5)) {
                allSucceeded = false;
                return;
            }
            if (GameUtils.downloadFile (server.toUrl (),
                    GameUtils.getExternalStorageDir () + "/download/legend-jp/" + "info" + "/li/" + server.md5)) {

                SharedPreferences.Editor editor = legemonPrefsLi.edit ();
                String dataName = GameUtils.removeImageExtensions(server.dataName);
                editor.putString (dataName, server.md5);
                editor.commit ();
                AppLog.debug("----- file path -----", "filePath:" + server.filePath);
                AppLog.debug("----- data name -----", "dataName:" + dataName);
                AppLog.debug("----- md5 ------", "md5:" + server.md5);

            } else {
                allSucceeded = false;
            }
        }
    }
}
