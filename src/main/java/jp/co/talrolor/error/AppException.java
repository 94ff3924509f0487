/*
 * Checked exception with no message, cause or extra state.
 */
package jp.co.talrolor.error;

public class AppException extends Exception {
    public AppException() {
    }
}
