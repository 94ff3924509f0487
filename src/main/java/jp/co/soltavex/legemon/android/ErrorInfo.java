/*
 * The no-argument constructor leaves code and retries at 0 and the strings null, for callers that
 * fill the fields one by one.
 */
package jp.co.soltavex.legemon.android;

/**
 * An error code and message; OrderDao also carries an order in it (product_id, retries).
 */
public class ErrorInfo {
    public int code;
    public String message;
    public String product_id;
    public int retries;

    public ErrorInfo() {
    }

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
