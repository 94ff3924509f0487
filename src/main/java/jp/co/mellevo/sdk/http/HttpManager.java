/*
 * Checks and calls URLs over HttpURLConnection, both sending Config.USER_AGENT and switching HTTPS
 * connections to the default SSL socket factory before the request. isUrlReachable sends a HEAD
 * with a 3-second connect timeout and turns every outcome into a boolean, while accessUrl sends a
 * GET and reports failure through HttpStatusException or HttpIOException. Each method disconnects
 * in its finally block, including after a return or throw.
 */
package jp.co.mellevo.sdk.http;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.co.vendor.sdk.common.Config;
import jp.co.mellevo.sdk.http.error.HttpIOException;
import jp.co.mellevo.sdk.http.error.HttpStatusException;

/**
 * HTTP接続の管理を行うクラス
 */
public final class HttpManager {
    /**
     * URLが接続可能かどうか取得
     * 
     * @param url 接続可能かをチェックするURL
     * @return 接続可能か
     */
    public static boolean isUrlReachable(String url) {
        HttpURLConnection conn = null;
        try {
            // The cast fails for a scheme whose connection is not HTTP, such as file:, and that
            // ClassCastException is caught below as false.
            conn = (HttpURLConnection) new URL(url).openConnection();
            // ヘッダー、メソッド
            conn.setRequestProperty("USER-AGENT", Config.USER_AGENT);
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(3000);

            // SSL接続の場合はデフォルトのSSLソケットファクトリを設定
            if (conn instanceof HttpsURLConnection) {
                // Opens and closes an unconnected socket from the default factory, then installs
                // that factory as the process-wide default for HttpsURLConnection.
                SSLSocketFactory sslfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                sslfactory.createSocket().close();
                HttpsURLConnection.setDefaultSSLSocketFactory(sslfactory);
            }

            // getContent performs the request, and a status of 400 or more makes it throw an
            // IOException, so such codes return false before the check below.
            conn.getContent();
            int responseCode = conn.getResponseCode();
            // Only 200, 301 and 302 count as reachable; for example a 204 response returns false.
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * URLを実際に呼び出す
     * 
     * @param urlstr 呼び出すURL
     * @throws HttpStatusException Httpレスポンスエラー
     * @throws HttpIOException HttpI/Oエラー
     */
    public static void accessUrl(String urlstr) throws HttpStatusException, HttpIOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlstr).openConnection();
            // ヘッダー、メソッド
            conn.setRequestProperty("USER-AGENT", Config.USER_AGENT);
            conn.setRequestMethod("GET");

            // SSL接続の場合はデフォルトのSSLソケットファクトリを設定
            if (conn instanceof HttpsURLConnection) {
                Log.i("CAMP_SDK", "[CAMP:INFO]HttpManager:" + "accessURL" + "; "
                        + "Use SSL Socket");

                SSLSocketFactory sslfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                sslfactory.createSocket().close();
                HttpsURLConnection.setDefaultSSLSocketFactory(sslfactory);
            }
            // As above, a status of 400 or more throws from getContent and surfaces as
            // HttpIOException, so only codes below 400 other than 200 reach HttpStatusException.
            conn.getContent();
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(responseCode);
            }
        } catch (IOException e) {
            throw new HttpIOException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
