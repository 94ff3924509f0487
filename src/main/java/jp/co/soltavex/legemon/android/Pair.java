/*
 * Two mutable string fields; nothing constrains their values.
 */
package jp.co.soltavex.legemon.android;

public class Pair {
    public String first;
    public String second;
}
