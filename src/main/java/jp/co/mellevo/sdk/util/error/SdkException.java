/*
 * Checked exception for SDK errors, carrying neither message nor cause.
 */
package jp.co.mellevo.sdk.util.error;

/**
 * SDKの例外
 */
public class SdkException extends Exception {

    public SdkException() {
        super();
    }
}
