/*
 * Checked exception that may hold another exception as its cause, or hold none.
 */
package jp.co.mellevo.sdk.util.error;

/**
 * ラップされたExceptionを表す
 */
public class WrappedException extends Exception {

    public WrappedException() {
        super();
    }

    public WrappedException(Exception e) {
        super(e);
    }
}
