/*
 * Checked exception that carries an ErrorInfo. Every constructor ends in the (ErrorInfo,
 * Exception) one, which takes the message from the ErrorInfo and keeps it for getError.
 */
package jp.co.soltavex.legemon.billing;

import jp.co.soltavex.legemon.android.ErrorInfo;

public class LegemonException extends Exception {
    ErrorInfo error;

    public LegemonException(ErrorInfo error) {
        this(error, null);
    }

    public LegemonException(int code, String message) {
        this(new ErrorInfo(code, message));
    }

    public LegemonException(ErrorInfo error, Exception exc) {
        // A null error throws NullPointerException here.
        super(error.getMessage(), exc);
        this.error = error;
    }

    public ErrorInfo getError() {
        return this.error;
    }

    public LegemonException(int code, String message, Exception exc) {
        this(new ErrorInfo(code, message), exc);
    }
}
