/*
 * Shows a blocking error dialog chosen by an integer intent extra: 0 closes the activity at once,
 * 1 shows an ad-personalization settings error and 2 shows a communication error. The chosen type
 * and the package manager are kept in static fields set in onCreate, which the dialog handlers and
 * the static Google-settings check read later. Every dialog button that is handled ends by
 * finishing the activity. The settings dialog can open the Google settings screen or the system
 * settings through the context held by CroProSdk.
 */
package jp.co.lorneto.cropro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;

import java.util.List;

import jp.co.lorneto.cropro.CroProSdk;

/**
 * ダイアログ表示用アクティビティ
 *
 */
public class DialogActivity extends Activity
{
    /**
     * Written once per onCreate and read again by the retry handler, so it reflects the most
     * recently created instance.
     */
    private static int dialogType; //(0=無し, 1=設定エラー, 2=通信エラー)

    private static PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must be set before the switch, because showSettingsErrorDialog calls the static
        // isGoogleSettingsInstalled, which reads this field.
        packageManager = this.getPackageManager();
        //タイプが設定されていなければ何もせずアクティビティを終了
        dialogType = getIntent().getIntExtra(this.getClass().getSimpleName(), 0);
        switch (dialogType)
        {
            case 0:
                this.finish();
                break;
            case 1:
                showSettingsErrorDialog();
                break;
            case 2:
                showCommErrorDialog();
                break;
        }

    }

    /**
     * 設定エラーダイアログ表示
     */
    private void showSettingsErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("設定エラー");
        // The two messages differ only in the navigation path shown, matching which settings
        // screen exists on the device.
        if (isGoogleSettingsInstalled())
        {
            builder.setMessage("「広告のパーソナライズをオプトアウトする」の設定がONになっているため、コラボキャンペーンに参加することができません。\n" +
                    "下記の方法に従って「広告のパーソナライズをオプトアウトする」の設定をOFFにしてください。\n" +
                    "「Google設定アプリを起動＞広告」から「広告のパーソナライズをオプトアウトする」の設定をOFFにして、再度キャンペーンページを閲覧してください。");
        } else
        {
            builder.setMessage("「広告のパーソナライズをオプトアウトする」の設定がONになっているため、コラボキャンペーンに参加することができません。\n" +
                    "下記の方法に従って「広告のパーソナライズをオプトアウトする」の設定をOFFにしてください。\n" +
                    "「設定アプリを起動＞Google＞広告」から「広告のパーソナライズをオプトアウトする」の設定をOFFにして、再度キャンペーンページを閲覧してください。");
        }
        // The "設定する" button is added only when the SDK context exists, since its click handler
        // both queries and starts the activity through that context.
        if (CroProSdk.getContext() != null)
        {
            builder.setPositiveButton("設定する", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    if (isGoogleSettingsInstalled())
                    {
                        intent.setClassName("com.google.android.gms",
                                "com.google.android.gms.app.settings.GoogleSettingsActivity");
                    } else
                    {
                        // Replaces ACTION_MAIN with the system settings action, so the intent
                        // becomes implicit.
                        intent.setAction("android.settings.SETTINGS");
                    }
                    List<ResolveInfo> resolveInfoList = CroProSdk.getContext()
                            .getPackageManager()
                            .queryIntentActivities(intent, 0);
                    // Starts the intent only if at least one activity resolves it; an empty list
                    // leaves the intent unstarted.
                    if (resolveInfoList.size() != 0)
                    {
                        // NEW_TASK is required by Android when starting an activity from a context
                        // that may not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CroProSdk.getContext().startActivity(intent);
                        DialogActivity.this.finish();
                    }
                }
            });
        }
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DialogActivity.this.finish();
            }
        });
        // With cancel disabled, back presses and outside touches cannot dismiss the dialog, so the
        // user must pick a button.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 通信エラーダイアログを表示
     */
    private void showCommErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("通信エラー");
        builder.setMessage("通信エラーが発生しました。\n電波環境の良い場所でリトライしてください。");
        builder.setPositiveButton("リトライ", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Re-checks the shared static type, so resendShare runs only if the latest
                // instance was created for a communication error.
                if (dialogType == 2)
                {
                    CroProSdk.getInstance().resendShare();
                }
                DialogActivity.this.finish();
            }
        });
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DialogActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Google設定アプリがデバイスにインストールされているか調べる
     *
     * @return true=インストールされている
     */
    private static boolean isGoogleSettingsInstalled()
    {
        try
        {
            // getActivityInfo throws when the component is absent, which lands in the catch and
            // reports false.
            packageManager.getActivityInfo(new ComponentName("com.google.android.gms",
                    "com.google.android.gms.app.settings.GoogleSettingsActivity"), 0);
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }
}
