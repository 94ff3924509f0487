/*
 * Logs under the fixed tag "CroPro"; verbose and debug output depend on CroproConfig.logEnabled,
 * while warnings and errors are always written.
 */
package jp.co.lorneto.cropro.util;

import android.util.Log;

import jp.co.lorneto.cropro.CroproConfig;

/**
 * ロガークラス
 */
public class Logger
{
    private static final String TAG = "CroPro";

    public static final void logVerbose(String message)
    {
        if (CroproConfig.logEnabled)
        {
            Log.v(TAG, message);
        }
    }

    public static final void logDebug(String message)
    {
        if (CroproConfig.logEnabled)
        {
            Log.d(TAG, message);
        }
    }

    public static final void logWarning(String message)
    {
        Log.w(TAG, message);
    }

    public static final void logError(String message)
    {
        Log.e(TAG, message);
    }
}
