/*
 * Two device checks: whether limited ad tracking is on, read through the Play services
 * advertising-id client with any failure counted as off, and whether the Google settings activity
 * resolves on this device.
 */
package jp.co.lorneto.cropro.util;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.lorneto.cropro.CroProSdk;

public class AppUtil
{
    /**
     * 広告IDのオプトアウト設定がONか調べる
     *
     * @return true=オプトアウト中（取得できない場合はfalse）
     */
    public static boolean isOptOutEnabled()
    {
        try
        {
            return AdvertisingIdClient.getAdvertisingIdInfo(CroProSdk.getContext()).isLimitAdTrackingEnabled();
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Google設定アプリの画面が開けるか調べる
     *
     * @return true=開ける
     */
    public static boolean isGoogleSettingsInstalled(Context context)
    {
        Intent intent = new Intent();
        intent.setClassName("com.google.android.gms", "com.google.android.gms.app.settings.GoogleSettingsActivity");
        // Only resolves the explicit component without starting it; an empty match list means it
        // is not installed.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
