/*
 * Checked exception carrying the I/O failure from an HTTP call as its cause.
 */
package jp.co.mellevo.sdk.http.error;

/**
 * HTTPI/Oエラー
 */
public class HttpIOException extends Exception {

    public HttpIOException(Exception e) {
        super(e);
    }
}
