/*
 * A plain holder of two strings; nothing checks or derives them.
 */
package jp.co.soltavex.legemon.android;

public class UserInfo {
    public String info1;
    public String info2;
}
