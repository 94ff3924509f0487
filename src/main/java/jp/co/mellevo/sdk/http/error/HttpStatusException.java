/*
 * Checked exception whose message holds the status code, e.g. 404 gives "HTTP CODE:404".
 */
package jp.co.mellevo.sdk.http.error;

/**
 * HTTPレスポンスエラー
 */
public class HttpStatusException extends Exception {

    public HttpStatusException(int responseCode) {
        super("HTTP CODE:" + responseCode);
    }
}
