package jp.co.soltavex.legemon.android;

/**
 * An image list entry; the same fields as a sound list entry.
 */
public class ServerUrl extends ServerEndpoint {
}
