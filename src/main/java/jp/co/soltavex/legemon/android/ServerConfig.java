/*
 * Holds a single host name constant and nothing else.
 */
package jp.co.soltavex.legemon.android;

public class ServerConfig {
    /** Game API host of the PT server (server id 3). */
    public static final String HOST_PT = "api-pt.example";
}
