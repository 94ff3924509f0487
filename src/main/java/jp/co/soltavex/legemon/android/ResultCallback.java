/*
 * Nothing here enforces call order, and the end result is a boxed Long that may be null.
 */
package jp.co.soltavex.legemon.android;

/**
 * Progress of a background download: started, progress, finished, cancelled.
 */
public interface ResultCallback {
    void onStartBackgroundTask();

    void onProgressUpdate(int progress);

    void onEndBackgroundTask(Long result);

    void onCancelledTask();
}
