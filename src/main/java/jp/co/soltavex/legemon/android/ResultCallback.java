package jp.co.soltavex.legemon.android;

/**
 * Progress of a background download: started, progress, finished, cancelled.
 */
public interface ResultCallback {
    void onReady();

    void onCode(int code);

    void onNonce(Long nonce);

    void onFailed();
}
