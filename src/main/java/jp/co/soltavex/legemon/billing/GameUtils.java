/*
 * Static helpers used by the game client around its server and its downloaded content. They build
 * request URLs from a server id and the device language, parse JSON arrays from the server into
 * lists of entry objects, download files to external storage and hash them with MD5, and map
 * script action strings to audio file names. They also send conversion and install notices through
 * CaSpConnect and Facebook Settings on worker threads. getUrl and getPurchaseEndUrl take their
 * host from getServerHost, downloadFile adds to the shared totalDownloadedBytes counter, and
 * getMacAddress caches into a static field. None of the static state is synchronized, so every
 * thread that calls these methods shares it as-is.
 */
package jp.co.soltavex.legemon.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.soltavex.legemon.android.MainActivity;
import jp.co.soltavex.legemon.android.R;
import jp.co.soltavex.legemon.android.ServerEndpoint;
import jp.co.soltavex.legemon.android.ServerConfig;
import jp.co.soltavex.legemon.android.ServerUrl;
import jp.co.soltavex.legemon.android.DeviceInfo;
import jp.co.soltavex.legemon.android.TerminalInfo;
import jp.co.soltavex.legemon.android.Pair;
import jp.co.soltavex.legemon.android.dao.UserDao;
import jp.co.casp.sdk.connect.CaSpConnect;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameUtils {
	private final static String TAG = GameUtils.class.getSimpleName();

    /**
     * Running total of bytes written by downloadFile across all successful calls. It is added to
     * after each file and is never reset in this class.
     */
    public static long totalDownloadedBytes = 0;
    public static Handler handler  = null;
    public static Runnable task = null;
    /**
     * Cache filled by getMacAddress. When it is non-null the first lookup is skipped, but the
     * retry loop still overwrites it with a fresh reading.
     */
    private static String macAddress = null;

    public static long lastUpdateTime;


    /**
     * 文字列から日付を生成
     * @param dateMillis long の日付
     * @return　日付文字列
     */
    public static String formatDate(long dateMillis) {

        // The Calendar round trip gives the same instant as the input millis. It is then formatted
        // in the default time zone as dot-separated year, month, day, 24-hour hour, minute and
        // second. A new SimpleDateFormat is made on each call, so no formatter instance is shared
        // between threads.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);

        Date dt = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

        return sdf.format(dt);
    }

    /**
     * userIdとdataKeyから回数データ取得URLを生成
     * @param userId
     * @param dataKey
     * @return
     */
    public static String getUrl(String userId, String dataKey, String deviceId, String clientVersion, int serverId, Context context) {
        StringBuilder sb = new StringBuilder();

        if (3 == serverId) {
            sb.append("http://");
        } else {
            sb.append("http://");
        }

        // An unknown serverId still yields a host, because getServerHost falls back to the
        // production host.
        sb.append(GameUtils.getServerHost(serverId)).append("/game/userid/top/");
        sb.append(userId).append("/");
        sb.append(clientVersion).append("/");
        sb.append(dataKey).append("/");
        //言語対策
        sb.append(Locale.getDefault().getLanguage());

        AppLog.debug(TAG, "getUrl:" + sb);
        return sb.toString();
    }

    /**
     * userIdとdataKeyから購入処理完了のURLを生成する
     *
     * @param userId
     * @param
     * @return
     */
    public static String getPurchaseEndUrl(String userId, String dataKey, String deviceId, String clientVersion, int serverId, String productId) {
        // Same shape as getUrl but under /game/kakin/complete/, with the language suffix last.
        // productId is not placed in the URL here.
        StringBuilder sb = new StringBuilder();

        if (3 == serverId) {
            sb.append("http://");
        } else {
            sb.append("http://");
        }

        sb.append(GameUtils.getServerHost(serverId)).append("/game/kakin/complete/");
        sb.append(userId).append("/");
        sb.append(clientVersion).append("/");
        sb.append(dataKey).append("/");
        // 言語対策
        sb.append(Locale.getDefault().getLanguage());

        AppLog.debug(TAG, "getPurcaseEndUrl:" + sb);
        return sb.toString();
    }

    /**
     * MACアドレス取得(WiFi必要)
     * @param context
     * @return
     */
    public static String getMacAddress(Context context) {
        // Reads the Wi-Fi MAC address. It turns Wi-Fi on temporarily when no address is available
        // and polls until one appears or five attempts pass. It blocks the calling thread for up
        // to four 2000 ms sleeps, about 8 seconds, so it must not run on the UI thread.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        if (null == macAddress) {
            macAddress = wi.getMacAddress();
        }
        boolean wiFiDisableable = false;
        // wiFiDisableable records that this call switched Wi-Fi on, so that only a radio this
        // method enabled is switched off again afterwards.
        if (macAddress == null || "".equals(macAddress)) {
            wiFiDisableable = true;
            wm.setWifiEnabled(true);
        }
        // Wi-Fiが有効にならない、またはMACアドレスを返さない場合は5回で諦める
        for (int tries = 1; ; tries++) {
            // The manager and connection info are fetched again on every attempt, because a
            // WifiInfo is a snapshot and would not show the address once the radio comes up.
            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wi = wm.getConnectionInfo();
            macAddress = wi.getMacAddress();
            if ((macAddress != null && !"".equals(macAddress)) || tries == 5) {
                if (wiFiDisableable) {
                    wm.setWifiEnabled(false);
                }
                break; // end loop
            }
            try {
                AppLog.debug(TAG, "sleep 1 second getMacAdressNoThread....");
                Thread.sleep(2000);
            } catch (Exception e) {
                AppLog.debug(TAG, e.getMessage(), e);
            }
        }
        return macAddress;
    }

    /**
     * サーバ補正レスポンスからcheck結果を返す
     * @param responseData
     * @return
     */
    public static String getCheckResult(String responseData) {
        // Returns the "check" field of a JSON object response. It is null for null or empty input,
        // for text that isn't a JSON object, or when the key is missing, because the parse
        // exception is swallowed. A non-string value is returned in its text form by org.json's
        // getString.
        String checkResult = null;
        if (responseData != null && !"".equals(responseData)) {

            try {
                JSONObject json = new JSONObject(responseData);
                checkResult = json.getString("check");
            } catch (Exception e) {
            }

            AppLog.debug(TAG, "getResultJson:" + checkResult);
        }
        return checkResult;
    }

    /**
     * music jsonを解析してServerEndpointリストで返す
     */
    public static ArrayList<ServerEndpoint> parseMusicData(String musicDataJson) {
        // Parses a JSON array of objects with filePath, dataName, md5 and urlScheme. It returns
        // null for null or empty input. If any element fails, the loop stops and the list keeps
        // only the entries before it. For example, a third element lacking "md5" yields a list of
        // two.
        AppLog.debug("contents.info.json", "" + musicDataJson);
        ArrayList<ServerEndpoint> resultList = null;
        if (musicDataJson != null && !"".equals(musicDataJson)) {
            resultList = new ArrayList<ServerEndpoint>();
            try {
                JSONArray arr = new JSONArray(musicDataJson);
                for (int i = 0; i < arr.length(); i++) {
                    // A non-object element makes this cast throw ClassCastException, which the
                    // catch-all below handles like any other parse error.
                    JSONObject musicData = (JSONObject) arr.get(i);
                    ServerEndpoint music = new ServerEndpoint();
                    music.filePath = musicData.getString("filePath");
                    music.dataName = musicData.getString("dataName");
                    music.md5 = musicData.getString("md5");
                    music.urlScheme = musicData.getString("urlScheme");
                    AppLog.debug("----------- music data name ---------", "music.dataName:" + music.dataName);
                    resultList.add(music);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return resultList;
    }

    /**
     * Same pattern as parseMusicData for TerminalInfo entries keyed by "device" and "model". It
     * returns null on null or empty input and a partial list when an element fails.
     */
    public static ArrayList<TerminalInfo> parseTerminalList(String responseJson) {
        AppLog.debug("terminal.json", "" + responseJson);
        ArrayList<TerminalInfo> resultList = null;
        if (responseJson != null && !"".equals(responseJson)) {
            resultList = new ArrayList<TerminalInfo>();
            try {
                JSONArray arr = new JSONArray(responseJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.get(i);
                    TerminalInfo terminalInfo = new TerminalInfo();
                    terminalInfo.device = obj.getString("device");
                    terminalInfo.model = obj.getString("model");
                    AppLog.debug("----------- model -----------", "terminal.model:" + terminalInfo.model);
                    AppLog.debug("----------- device -----------", "terminal.device:" + terminalInfo.device);
                    resultList.add(terminalInfo);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return resultList;
    }

    /**
     * ファイル情報Jsonを解析してServerUrlリストで返す
     * @return
     */
    public static ArrayList<ServerUrl> parseFileInfos(String fileInfoJson) {
        // Same keys and failure rules as parseMusicData, filling ServerUrl objects instead.
        AppLog.debug("contents.info.json", "" + fileInfoJson);
        ArrayList<ServerUrl> resultList = null;
        if (fileInfoJson != null && !"".equals(fileInfoJson)) {
            resultList = new ArrayList<ServerUrl>();
            try {
                JSONArray arr = new JSONArray(fileInfoJson);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject fileInfoData = (JSONObject) arr.get(i);
                    ServerUrl fileInfo = new ServerUrl();
                    fileInfo.filePath = fileInfoData.getString("filePath");
                    fileInfo.dataName = fileInfoData.getString("dataName");
                    fileInfo.md5 = fileInfoData.getString("md5");
                    fileInfo.urlScheme = fileInfoData.getString("urlScheme");
                    resultList.add(fileInfo);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return resultList;
    }

    /**
     * ファイル情報Jsonを解析してDeviceInfoリストで返す
     * @return
     */
    public static ArrayList<DeviceInfo> parseFileEntries(String fileInfoJson) {
        // Same keys and failure rules again, but the result is a list of DeviceInfo objects.
        AppLog.debug("contents.info.json", "" + fileInfoJson);
        ArrayList<DeviceInfo> resultList = null;
        if (fileInfoJson != null && !"".equals(fileInfoJson)) {
            resultList = new ArrayList<DeviceInfo>();
            try {
                JSONArray arr = new JSONArray(fileInfoJson);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject fileInfoData = (JSONObject) arr.get(i);
                    DeviceInfo fileInfo = new DeviceInfo();
                    fileInfo.filePath = fileInfoData.getString("filePath");
                    fileInfo.dataName = fileInfoData.getString("dataName");
                    fileInfo.md5 = fileInfoData.getString("md5");
                    fileInfo.urlScheme = fileInfoData.getString("urlScheme");
                    resultList.add(fileInfo);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return resultList;
    }

    /**
     * MD5
     * @param bytes
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String md5Hex (byte[] bytes) throws NoSuchAlgorithmException {
        // Rejects null or empty input before hashing. A valid call always returns 32 lowercase hex
        // characters, since an MD5 digest is 16 bytes.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("bytes to encript cannot be null or zero length");
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        return toHex(md.digest(bytes));
    }

    /**
     * Masking with 0xFF turns each signed byte into 0 to 255. Without the mask, byte -1 would
     * print as "ffffffff" instead of "ff". Values below 0x10 get a leading zero, for example 0x0A
     * becomes "0a", so every byte always takes exactly two characters.
     */
    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < digest.length; x++) {
            if ((0xFF & digest[x]) < 0x10) {
                sb.append(("0") + Integer.toHexString((0xFF & digest[x])));
            } else {
                sb.append(Integer.toHexString(0xFF & digest[x]));
            }
        }
        return sb.toString();
    }

    /**
     * ファイルをバイト配列で取得する
     * @param filePath
     * @return
     */
    public static byte[] readFileBytes(String filePath) {
        // The array size comes from available(), which for a file stream is the readable remainder
        // of the file, and the file is read in a single call. It returns null when the file can't
        // be opened. It also returns null when the array can't be allocated, because
        // OutOfMemoryError is caught so a huge file doesn't crash the caller.
        byte[] bytes = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
            bytes = new byte[is.available()];
            is.read(bytes);
        } catch (Exception e2) {
            AppLog.error(TAG, e2.getMessage(), e2);
        } catch (OutOfMemoryError e) {
            AppLog.error(TAG, e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }

    /**
     * 外部ストレージディレクトリ取得
     * @return
     */
    public static String getExternalStorageDir() {
        // The absolute path has no trailing separator, so paths appended by callers such as
        // listFileNames must start with "/".
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 外部ストレージ上directoryPathにあるファイル名のリストを返す
     * @param directoryPath
     * @return
     */
    public static ArrayList<String> listFileNames(String directoryPath) {
        // Returns null, not an empty list, when the directory is missing, isn't a directory or has
        // no entries. Names appear in the order listFiles returns them, which is unspecified.
        ArrayList<String> resultList = null;
        File targetDir = new File(GameUtils.getExternalStorageDir() + directoryPath);
        File[] files = targetDir.listFiles();
        if (files != null && files.length > 0) {
            resultList = new ArrayList<String>();
            for (int i = 0; i < files.length; i++) {
                resultList.add(files[i].getName());
            }
        }
        return resultList;
    }

    /**
     * ファイルダウンロードメソッド
     * ダウンロードが持続され、オリジナルな位置にそのファイルがファイル作成をされる
     *
     * @param url     ダウンロードするファイルのURL
     * @param destFile 上記URLがダウンロードしてくるファイルの名前
     * @return ダウンロードが成功の場合true, 失敗の場合false
     */
    public static boolean downloadFile(String url, String destFile) {

        // Performs a blocking HTTP GET and streams the body into destFile, overwriting any
        // existing file. It returns true only for status 200 with the copy completed. Any other
        // status or any exception returns false. A partial file can stay at destFile when the copy
        // fails midway, since nothing here deletes it.
        HttpClient client       = null;
        HttpResponse response   = null;
        BufferedInputStream in  = null;
        BufferedOutputStream out = null;
        URI uri  = null;
        HttpGet get = null;
        int status  = 0;

        AppLog.debug(TAG, "download uri:" + url);
        try {

            uri         = new URI(url);
            client      = new DefaultHttpClient();
            // Connection timeout in milliseconds, set through the parameter name string. No read
            // timeout is set here.
            client.getParams().setParameter( "http.connection.timeout", 15000);
            get         = new HttpGet();
            get.setURI(uri);
            response    = client.execute(get);
            status      = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                File file = new File(destFile);
                in = new BufferedInputStream(response.getEntity().getContent() , 10240);
                // Opens the file with append false, so a previous file at destFile is truncated
                // rather than extended.
                out = new BufferedOutputStream(new FileOutputStream(file, false), 10240);

                byte[] b = new byte[10240];

                int len=0;
                while ((len = in.read(b)) != -1){
                    out.write(b, 0, len);
                }
                out.flush();
                out.close();
                in.close();

                    // The counter is updated only after the output stream is closed, so
                    // file.length() reflects every byte written.
                    totalDownloadedBytes = totalDownloadedBytes + file.length();

            } else {
                return false;
            }

        } catch (URISyntaxException e) {
            AppLog.debug(TAG, e.getMessage(), e);
            return false;
        } catch (ClientProtocolException e) {
            AppLog.debug(TAG, e.getMessage(), e);
            return false;
        } catch (IOException e) {
            AppLog.debug(TAG, e.getMessage(), e);
            return false;
        } catch (Exception e) {
            AppLog.debug(TAG, e.getMessage(), e);
            return false;
        } finally {
            // Runs on every exit path. On success the streams are already closed, and any error
            // from closing them again is swallowed.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch(Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch(Exception e) {
                }
            }
            // Shutting down the connection manager releases the connection whether the request
            // succeeded, returned a non-200 status or threw.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return true;
    }

    /**
     * 外部ストレージがマウントされているか
     * @return
     */
    public static boolean isExternalStorageMounted() {
        // Only a read-write mount counts. A read-only mount reports a different state string, so
        // it returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * ディレクトリ作成
     * @param directryPath
     */
    public static boolean createDirectory(String directryPath) {
        // Returns true when anything already exists at the path, even a regular file. Otherwise
        // mkdirs creates the missing parent directories too, and its result is returned.
        File file = new File(directryPath);
        if (file.exists()){
            return true;
        } else {
            if(file.mkdirs()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * ファイル存在確認
     * @param path
     * @return
     */
    public static boolean fileExists(String path) {
        // True only for an existing regular file, so a directory at the path returns false. Both
        // outcomes are logged at error level.
        File target = new File(path);
        if (target.exists() && target.isFile()) {
            AppLog.error(TAG, "File has already existed. filePath is " + path);
            return true;
        } else {
            AppLog.error("--------- file check --------", "path:" + path);
            return false;
        }
    }

    /**
     * BGM音楽ファイル名取得
     * @param requestFileName
     * @return music_xxx.mp3
     */
    public static String toBgmFileName(String requestFileName) {
        // Maps fixed scene names to numbered music files, for example "theme" to "music_006".
        // Names containing "jingle" pass through unchanged with any slashes kept. Any other name
        // only has "/" turned into "_", for example "bgm/x" becomes "bgm_x". requestFileName must
        // be non-null, because the indexOf call on it throws otherwise.
        AppLog.debug(TAG, "requestFileName:" + requestFileName);
        String bgmFileName = null;

        if ("theme".equals(requestFileName)) {
            bgmFileName = "music_006"; //jp BGM theme
        } else if (requestFileName.indexOf("jingle") != -1) {
            bgmFileName = requestFileName;
        } else if ("gacha".equals(requestFileName)) {
            bgmFileName = "music_005"; //jp BGM gacha	music 005
        } else if ("quest".equals(requestFileName)) {
            bgmFileName = "music_001"; //jp BGM quest music 001
        } else if ("powerup".equals(requestFileName)) {
            bgmFileName = "music_002"; //jp BGM powerup music 002
        } else if ("bossbattle".equals(requestFileName)) {
            bgmFileName = "music_003"; //jp BGM bossbattle music 003
        } else if ("userbattle".equals(requestFileName)) {
            bgmFileName = "music_004"; //jp BGM userbattle music 004
        } else {
            bgmFileName = sanitizeFileName(requestFileName);
        }
        AppLog.debug(TAG, "playBGM.fileName:" + bgmFileName);
        return bgmFileName;
    }

    /**
     * SE音楽ファイル名取得
     * @param requestFileName
     * @return xxxxx_xxxx
     */
    public static String toSeFileName(String requestFileName) {
        String seFileName = null;

        // Checks run in order and the first match wins. "button/1" becomes "button_1", and the
        // anime and default branches both only turn slashes into underscores.
        if ("button/1".equals(requestFileName)) {
            // button_1.mp3
            seFileName = "button_1";
        } else if (requestFileName.indexOf("anime_gacha") != -1 || requestFileName.indexOf("anime_evolve") != -1) {
            // anime_gacha_xxxx.mp3
            // anime_evolve_xxxx.mp3
            seFileName = sanitizeFileName(requestFileName);
        } else if (requestFileName.indexOf("effect") != -1) {
            // Effect numbers are renamed before sanitizing. "effect/3000" becomes "effect_1300"
            // and "effect/5100" becomes "effect_5000". replace changes every occurrence in the
            // name, and only the first matching number is handled.
            if (requestFileName.indexOf("3000") != -1) {
                requestFileName = requestFileName.replace("3000", "1300");
            } else if (requestFileName.indexOf("5100") != -1) {
                requestFileName = requestFileName.replace("5100", "5000");
            }
            // effect_1300.mp3
            seFileName = sanitizeFileName(requestFileName);
        } else {
            seFileName = sanitizeFileName(requestFileName);
        }
        AppLog.debug(TAG, "playSE.fileName:" + seFileName);
        return seFileName;
    }

    /**
     * 既知の音素材かをチェックする
     * @param srcPath
     * @return
     */
    public static boolean isKnownAudioFile(String srcPath) {
        // Exact, case-sensitive match against names in their sanitized form, with underscores and
        // no extension. Slash forms such as "button/1" return false.
        if ("anime_evolve_1100".equals(srcPath)
                || "anime_gacha_1101".equals(srcPath)
                || "anime_gacha_1200".equals(srcPath)
                || "anime_gacha_1300".equals(srcPath)
                || "anime_gacha_1400".equals(srcPath)
                || "button_1".equals(srcPath)
                || "effect_1300".equals(srcPath)
                || "jingle_levelup".equals(srcPath)
                || "jingle_questclear".equals(srcPath)
                || "jingle_youwin".equals(srcPath)
                || "music_005".equals(srcPath)
                || "music_006".equals(srcPath)
                || "music_008".equals(srcPath)
                || "music_001".equals(srcPath)
                || "music_002".equals(srcPath)
                || "music_003".equals(srcPath)
                || "music_004".equals(srcPath)
                ) {
            return true;
        }
        return false;
    }

    /**
     * remove / from fileName
     * @param originName
     * @return
     */
    public static String sanitizeFileName(String originName) {
        // Replaces every "/" with "_". A null input throws inside the try and is logged, so the
        // method returns an empty string instead of propagating the error.
        String sanitizedFileName = "";
        try {
            sanitizedFileName = originName.replace("/", "_");
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage(), e);
        }
        return sanitizedFileName;
    }

    /**
     * parse javascript action
     * @return [playSE | playBGM | gameAudienceData | playCardMovie]
     * @param actionStr
     */
    public static String parseAudioAction(String actionStr) {
        // Strips the action prefix and returns the remaining file body with slashes turned into
        // underscores. For the InDocuments forms, a trailing "/-1" or "/0" option is dropped.
        // "action:playSEInDocuments/effect_1300/-1" gives "effect_1300", while
        // "action:playSEInDocuments/button/1" keeps its option and gives "button_1". It returns
        // null when no pattern matches, and it throws on null input.
        if (actionStr.indexOf("action:playSEInDocuments/") != -1) {
            String fileBody = actionStr.replace("action:playSEInDocuments/", "");
            if (fileBody.indexOf("/")!= -1) {
                // The option is everything after the first slash. "a/b/0" yields the option "b/0",
                // which matches neither value, so the result is "a_b_0".
                String possibleOption = fileBody.substring(fileBody.indexOf("/")+1);
                if ("-1".equals(possibleOption) || "0".equals(possibleOption)) {
                    return fileBody.substring(0, fileBody.indexOf("/")).replace("/" , "_");
                }
            }
            return fileBody.replace("/" , "_");
        }  else if (actionStr.indexOf("action:playBGMInDocuments/") != -1) {
            String fileBody = actionStr.replace("action:playBGMInDocuments/", "");
            if (fileBody.indexOf("/")!= -1) {
                String possibleOption = fileBody.substring(fileBody.indexOf("/")+1);
                if ("-1".equals(possibleOption) || "0".equals(possibleOption)) {
                    return fileBody.substring(0, fileBody.indexOf("/")).replace("/" , "_");
                }
            }
            return fileBody.replace("/" , "_");
        }
        else if (actionStr.indexOf("action:playSE/") != -1) {
            return actionStr.replace("action:playSE/", "").replace("/" , "_");
        } else if (actionStr.indexOf("action:playBGM/") != -1) {
            return actionStr.replace("action:playBGM/", "").replace("/" , "_");
        } else if (actionStr.indexOf("gameAudienceData/") != -1) {
            // For audience data, both prefixes and every slash are removed, so
            // "action:gameAudienceData/12/34" becomes "1234".
            return actionStr.replace("action:", "").replace("gameAudienceData/","").replace("/","");
        } else if (actionStr.indexOf("action:playCardMovie/") != -1) {
            return actionStr.replace("action:playCardMovie/", "").replace("/", "_");
        }
        return null;
    }

    /**
     * delete a file on the specified url
     * @param url file path in device
     * @return
     */
    public static void deleteFileIfExists(String url) {
        // Deletes only a regular file, because fileExists is false for directories. Null or empty
        // paths are ignored, and the result of delete() isn't checked.
        try {
            if (url == null || "".equals(url)) {
                return;
            }
            if (GameUtils.fileExists(url)) {
                File targetFile = new File(url);
                targetFile.delete();
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * remove image file extensions
     * @param originName
     * @return
     */
    public static String removeImageExtensions(String originName) {
        // Removes each listed extension anywhere in the name, not only at the end, so "x.png.bak"
        // becomes "x.bak". Only all-lowercase and all-uppercase spellings are listed, so "a.Png"
        // is left unchanged.
        String[] imageExts = new String[] {
                ".jpg", ".jpg".toUpperCase(),
                ".jpeg", ".jpeg".toUpperCase(),
                ".png", ".png".toUpperCase(),
                ".gif", ".gif".toUpperCase(),
        };
        String sanitized = originName;
        for (String ext : imageExts) {
            sanitized = sanitized.replace(ext, "");
        }
        return sanitized;
    }

    /**
     * get application versionName
     * @param pm
     * @return
     */
    public static String getAppVersionName(PackageManager pm) {
        // Looks up the installed package by the Java package name of MainActivity, so the lookup
        // only works when the two match. It returns null when the package isn't found.
        String versionName = null;
        try {
            PackageInfo pi = pm.getPackageInfo(MainActivity.class.getPackage().getName(), 0);
            versionName = pi.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * The prefix is meant to be joined with encodeStreamBase64 output to form a data URI. The
     * lowercased path is searched for substrings in the order png, gif, then jpg/jpeg, so
     * "a.png.gif" gets the png prefix. Anything unmatched falls back to the jpg prefix.
     */
    public static String getImageMimePrefix(String filePath) {
        if (filePath.toLowerCase().indexOf(".png") != -1) {
            return "data:image/png;base64,";
        } else if (filePath.toLowerCase().indexOf(".gif") != -1) {
            return "data:image/gif;base64,";
        } else if (filePath.toLowerCase().indexOf(".jpg") != -1 || filePath.toLowerCase().indexOf(".jpeg") != -1 ) {
            return "data:image/jpg;base64,";
        } else {
            return "data:image/jpg;base64,";
        }
    }

    /**
     * Buffers the whole stream in memory in 1000-byte chunks before encoding it to Base64. On
     * IOException it returns an empty string, and the stream is closed only when reading
     * completes.
     */
    public static String encodeStreamBase64(InputStream in) {
        String output = "";
        byte[] data = new byte[1000];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int readLen = 0;

            while ((readLen = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, readLen);
            }
            in.close();

            output = com.codec.base64.Base64Coder.encode(buffer.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }

    public static int getDefaultServerId() {
        // Id 2 is the id that getServerHost maps to the production host.
        return 2; // デフォルト値
    }

    /**
     * Maps a numeric server id to a host name, with id 3 taken from ServerConfig.HOST_PT. Id 2 and
     * every unlisted id, including negatives and values above 8, get the same production host, so
     * a bad id never yields null.
     */
    public static String getServerHost(int serverId) {
        String host = null;

        if (0 == serverId) {
            host = "api-test.example"; //dev 開発機
        } else if (1 == serverId) {
            host = "api-stage.example"; // ステージング
        } else if (4 == serverId) {
            host = "api-test2.example";
        } else if (5 == serverId) {
            host = "api-test3.example";
        } else if (6 == serverId) {
            host = "api-test4.example";
        } else if (7 == serverId) {
            host = "api-test5.example";
        } else if (8 == serverId) {
            host = "api-test6.example";
        } else if (3 == serverId) {
            host = ServerConfig.HOST_PT; //PT
        } else if (2 == serverId) {
            host = "api.example"; //production 本番
        } else {
            host = "api.example"; // DEFAULT 本番
        }

        return host;
    }

    /**
     * 購入価格リストを取得する
     * @return
     */
    public static ArrayList<Pair> fetchPurchasePrices() {
        // Downloads a fixed price list and returns (productId, price) pairs as strings in first
        // and second. It returns null on a non-200 status, a network error or an empty body. It
        // returns a partial list when an element fails to parse. The request runs on the calling
        // thread, and no timeout is set on this client.
        ArrayList<Pair> purchasePrices = null;
        String purchasePriceUrl = "http://cdn.example/1e6eb/android/purchase/purchasePrice.json";
        HttpClient client = null;
        HttpGet get = null;
        HttpResponse response = null;
        String responseData = null;
        try {
            client = new DefaultHttpClient();
            get = new HttpGet(purchasePriceUrl);
            response = client.execute(get);
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                return null;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            response.getEntity().writeTo(os);
            // ByteArrayOutputStream.toString decodes the body with the platform default charset.
            responseData = os.toString();

            AppLog.debug(TAG, "purchase price json" + responseData );
            if (responseData != null && !"".equals(responseData)) {
                purchasePrices = new ArrayList<Pair>();
                try {

                    JSONArray arr = new JSONArray(responseData);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = (JSONObject) arr.get(i);
                        Pair pair = new Pair();
                        pair.first = json.getString("productId");
                        pair.second = json.getString("price");
                        purchasePrices.add(pair);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } catch (UnknownHostException e2) {
            AppLog.debug(TAG, e2.getMessage(), e2);
        } catch (Exception e) {
            AppLog.debug(TAG, e.getMessage(), e);
        }
        return purchasePrices;
    }

    /**
     * cid計測タグを送信するメソッド.
     *
     * @param context
     * @param url
     */
    public static void sendCaSpConnectIfTargetUrl(final Context context, String url) {
        // Matches the URL by substring against two URLs from string resources and records which
        // completion happened. The CaSpConnect call then runs on a new thread so that the caller
        // isn't blocked.
        AppLog.debug("sendCaSpConnectIfTargetUrl", "url:" + url);

        final int convId;
        if (url.indexOf(context.getResources().getString(R.string.casp_con_cid_reg_id_url)) != -1) {
            AppLog.debug("sendCaSpConnectIfTargetUrl", "reg id completed!");
            // convId holds the resource id of an integer resource, not the conversion number
            // itself. sendCaSpConnectWithParams resolves it later through getInteger.
            convId = R.integer.casp_con_cid_reg_id;
        } else if (url.indexOf(context.getResources().getString(R.string.casp_con_cid_tutorial_url)) != -1) {
            AppLog.debug("sendCaSpConnectIfTargetUrl", "tutorial completed!");
            convId = R.integer.casp_con_cid_tutorial;
        } else {
            // 0 marks "no match". The thread is still started, but the convId > 0 check makes it
            // return without sending, since generated resource ids are positive.
            convId = 0;
        }

        // サブスレッドで送信する.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (convId > 0) {
                    sendCaSpConnect(context, convId);
                }
            }
        }).start();
    }

    /**
     * CA-SPの専用メソッドを呼ぶ.
     * パラメータはconvIdのみ指定した場合に使用.
     *
     * @param context
     * @param convId
     */
    public static void sendCaSpConnect(Context context, int convId) {
        // A fresh mutable map is passed because the callee writes the "ex1" entry into whatever
        // map it receives.
        sendCaSpConnectWithParams(context, convId, new LinkedHashMap<String, String>());
    }

    /**
     * CA-SPの専用メソッドを呼ぶ.
     * パラメータの指定方法の例: parameters.put("ex1", "ex1_message");
     *
     * @param context
     * @param convId
     * @param parameters
     */
    public static void sendCaSpConnectWithParams(Context context, int convId, Map<String, String> parameters) {
        // ユーザーIDをカスタムフィールドに含める
        UserDao userDao = new UserDao();
        // The caller's map is modified, so any existing "ex1" value is overwritten with the user
        // id and an immutable map would throw. Only sendConversion is inside the try block, so
        // failures in getUuid or getInteger reach the caller. This runs on the calling thread.
        String userId = userDao.getUuid(context);
        parameters.put("ex1", userId);
        int conversionId = context.getResources().getInteger(convId);
        AppLog.debug(TAG, "sendCaSpConnect:" + userId + " convId:" + conversionId);
        try {
            CaSpConnect.sendConversion(context, conversionId, parameters);
        } catch (Exception e) {
            AppLog.error(TAG, "sendCaSpConnect exception", e);
        }
    }

    /**
     * Facebookへインストール通知を送信する
     *
     * @param context
     */
    public static void sendFacebookPublishInstall(final Context context) {
        // Runs on a worker thread, and exceptions are caught inside run() so that a failure is
        // logged rather than ending the thread with an uncaught exception.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String facebookAppId = context.getResources().getString(R.string.facebook_app_id);
                AppLog.debug(TAG, "facebookAppId:" + facebookAppId);
                try {
                    Settings.publishInstallAsync(context, facebookAppId);
                } catch (Exception e) {
                    AppLog.error(TAG, "sendFacebookPublishInstall error", e);
                }
            }
        }).start();
    }

    /**
     * ゲーム起動に際し、ローディング画像を設定する。
     * @param context
     * @param imageView
     */
    public static void setLoadingImage(Context context, ImageView imageView) {
        // Shows a pseudo-randomly chosen image from the loading-image directory on external
        // storage. It avoids showing the same index twice in a row and persists the chosen index.
        // Every failure is logged and leaves the view unchanged.
        try {
            // SDカードが有効でない場合は処理しない
            if (!GameUtils.isExternalStorageMounted()) {
                return;
            }

            String lidDir = GameUtils.getExternalStorageDir() + "/download/legend-jp/info/li";
            if (lidDir == null || lidDir.equals("")) {
                return;
            }
            File lidDirFile = new File(lidDir);

            File[] files = lidDirFile.listFiles();
            // listFiles returns null when the directory is missing or unreadable. An empty
            // directory gets past this check, and the modulo below then throws
            // ArithmeticException, which the outer catch logs.
            if (files == null) {
                return;
            }

            // Example with 4 files: time % 4 = 2 while the stored index is 2 moves the choice to
            // 3, and a choice of 3 equal to the stored 3 wraps to 0. With a single file the index
            // is always 0. The stored index follows listFiles order, which can differ between
            // runs, and on first use it defaults to 0.
            int selectedIdx = (int)(System.currentTimeMillis() % files.length);
            SharedPreferences spf = context.getSharedPreferences("loading_image_setting", Context.MODE_PRIVATE);
            int lastLoadIdx = spf.getInt("last_load_file_idx", 0);
            if (selectedIdx == lastLoadIdx) {
                if (selectedIdx == files.length - 1) {
                    selectedIdx = 0;
                } else {
                    selectedIdx++;
                }
            }

            imageView.setImageURI(Uri.fromFile(files[selectedIdx]));
            // commit() writes synchronously, so the next call reads the index just saved.
            spf.edit().putInt("last_load_file_idx", selectedIdx).commit();
        } catch (Exception e) {
            AppLog.error(TAG, "setLoadingImage error:", e);
        }
    }

    /**
     * /data/data/APP_PACKAGE 配下を lib 以外削除する
     * @param filesDir
     */
    public static void clearAppData(File filesDir) {
        // Deletes every entry in the parent of filesDir, the app's data directory, except "lib".
        // Each deletion result is ignored, and the log line is written either way.
        File parent = new File(filesDir.getParent());
        if (parent.exists()) {
            String[] children = parent.list();
            for (String c: children) {
                if (!c.equals("lib")) {
                    GameUtils.deleteRecursively(new File(parent, c));
                    AppLog.debug(TAG, "**************** File /data/data/APP_PACKAGE/" + c + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Delete all the contents of the directory
     * @param filesDir
     */
    public static boolean deleteRecursively(File filesDir) {
        // Deletes depth-first because File.delete fails on a non-empty directory. It stops at the
        // first failure and returns false, leaving the remaining entries in place.
        if (filesDir != null && filesDir.isDirectory()) {
            String[] children = filesDir.list();
            for(int i=0 ; i<children.length; i++) {
                boolean deletionSuccessful = deleteRecursively(new File(filesDir, children[i]));
                if (!deletionSuccessful) {
                    return false;
                }
            }
        }
        return filesDir.delete();
    }

    /**
     * OS build serial
     * 9+ Build.SERIAL,
     * 28+ Build.getSerial()
     * @return
     */
    @SuppressLint("NewApi")
    public static String getOsBuildSerial() {

        // Android 9 (API 28) and later require Build.getSerial(), which throws SecurityException
        // without phone-state permission. That exception is caught and an empty string is
        // returned. API 9 to 27 read the Build.SERIAL field, and older versions return an empty
        // string. @SuppressLint("NewApi") is safe to apply only because each call sits behind its
        // SDK_INT check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {    // OS: Android9.0,目標api28
            try {
                String btSerial = Build.getSerial();
                AppLog.debug(TAG, ">> getOSBuildSerial 28 : " + btSerial);
                return btSerial;
            } catch(Exception ex) {
                AppLog.debug(TAG, ">> getOSBuildSerial 28 Exception: " + ex);
                return "";  // Exception時、空文字を返却.
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {    // OS: Android2.3以上: 文字列バージョン
            try {
                String btSerial = Build.SERIAL; //android.os.Build
                AppLog.debug(TAG, ">> getOSBuildSerial: " + btSerial);
                return btSerial;
            } catch(Exception ex) {
                AppLog.debug(TAG, ">> getOSBuildSerial Exception: " + ex);
                return "";  // Exception時、空文字を返却.
            }
        } else {
            AppLog.debug(TAG, ">> getOSBuildSerial: error SDK < 9");    //｢android.os.Build.SERIAL｣は、API Level 9以上でないと使用できない
            return "";  // 空文字を返却.
        }
    }

}
