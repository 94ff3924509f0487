/*
 * Public fields with no checks or behaviour; any of them may be null until set.
 */
package jp.co.soltavex.legemon.android;

/**
 * A movie list entry as parseFileEntries fills it, with the list's keys; error holds an error
 * text.
 */
public class DeviceInfo {
    public String filePath;
    public String dataName;
    public String md5;
    public String urlScheme;
    public String error;
}
