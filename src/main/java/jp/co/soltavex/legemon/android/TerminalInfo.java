/*
 * A plain holder of two strings with no checks.
 */
package jp.co.soltavex.legemon.android;

public class TerminalInfo {
    public String device;
    public String model;
}
