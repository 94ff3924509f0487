/*
 * Sends device advertising identity, device configuration, purchase and share records to a remote
 * server. Each record goes as a form-encoded POST signed with an HMAC-SHA256 header. Each public
 * entry point stays on the caller's thread only long enough to store the application context,
 * settings and endpoint config, then posts a task to one background HandlerThread, so all sends
 * run one at a time in call order. Identity and config records are compared with the last copies
 * saved in preferences, appended to persisted JSON queues, and drained head first, with an entry
 * removed only after the server accepts it. When events stay queued, a daemon Timer retries with a
 * doubling delay, or waits on a connectivity receiver when the device is offline.
 */
package jp.co.lorneto.cropro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.lorneto.cropro.activity.DialogActivity;
import jp.co.lorneto.cropro.tracking.AdIdentity;
import jp.co.lorneto.cropro.tracking.ConversionRecord;
import jp.co.lorneto.cropro.tracking.DeviceFingerprint;
import jp.co.lorneto.cropro.tracking.PurchaseRecord;
import jp.co.lorneto.cropro.util.AppUtil;
import jp.co.lorneto.cropro.util.CryptoUtils;
import jp.co.lorneto.cropro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton that is also the NetworkReceiver listener, so onConnected can restart event sending
 * once connectivity returns.
 */
public class CroProSdk implements NetworkReceiver.Listener {

    /**
     * Created eagerly when the class loads, which also starts the background thread through the
     * private constructor; every public method is called on this one object.
     */
    private final static CroProSdk instance = new CroProSdk();
    /**
     * Gets this object as its listener; the receiver is registered only while onRetransmitTimer
     * waits for a network, and onConnected removes it.
     */
    private NetworkReceiver networkReceiver = new NetworkReceiver(this);
    /**
     * Retry delay in milliseconds, starting at 10 seconds; scheduleRetransmit doubles it after
     * each scheduling and nothing in this class lowers it, so retries wait 10, 20, 40, 80 seconds
     * and so on.
     */
    private long retransmitDelay = 10 * 1000;
    /**
     * Non-null while a retry is pending; scheduleRetransmit uses it to avoid stacking timers, and
     * the timer task clears it after running.
     */
    private Timer retransmitTimer = null;
    /**
     * Static application context, set by the first of sendPendingEvents, sendConfig or sendShare
     * and kept from then on; sendPurchase and every background task depend on it being set.
     */
    private static Context appContext;
    /**
     * Single worker thread; tasks posted to handler run on it strictly one after another, so no
     * two sends overlap.
     */
    private HandlerThread handlerThread = new HandlerThread("jp.cropro.handler");
    private Handler handler;
    /**
     * Title and message from the latest sendShare, reused by resendShare, which takes no
     * arguments.
     */
    private static String shareTitle;
    private static String shareMessage;
    /**
     * Replaced by every public send call before its task is posted; the post methods read it when
     * their task runs, so they use whichever config was created last, with the path given
     * explicitly to buildUrl.
     */
    private CroproConfig endpoints;
    /**
     * Whether the opt-out and server-refusal paths may open DialogActivity; set by sendShare and
     * also read by resendShare and postShare.
     */
    private Boolean showDialog;
    /**
     * Callback from the latest sendShare; resendShare and the opt-out branches report through it.
     */
    private static Cropro.ResultCallback shareCallback;

    // サブスレッドでのデータ処理
    private CroProSdk() {
        // start must come before getLooper, which returns null for a thread that is not yet
        // running.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static CroProSdk getInstance() {
        return instance;
    }

    /**
     * Returns null until one of the methods that store appContext has run.
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * サーバにマーケティングデータを送信する
     *
     * @param context Activity Context
     */
    public void sendPendingEvents(Context context) {

        // ライブラリバージョンを出力する。
        Log.i("CroPro", "CroProSDK Version: 3.0.0");

        // Only the first context is stored, and it is converted to the application context so this
        // static field does not hold an Activity.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        // 永続化データパラメータ設定
        CroproPrefs.init(appContext);

        // エンドポイント設定
        instance.endpoints = CroproConfig.create(context.getApplicationContext(), "/attendance/receive");

        // Everything inside runs later on the background thread and the caller returns at once;
        // preferences and endpoints were prepared above so the task can read saved events and
        // build URLs.
        handler.post(new Runnable() {
            @Override public void run() {
                Logger.logVerbose("background task started");

                // データ送信処理をスルー
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) != 0) {
                    // isGooglePlayServicesAvailable returns 0 only when the services are usable;
                    // for any other status nothing is queued or sent on this run.
                    Logger.logVerbose("Google play is not avaiable");
                    return;
                }

                // new Event
                AdIdentity newEvent = AdIdentity.AdIdentityFactory.fromDevice(appContext);
                // Returning here also skips draining events queued by earlier runs; they wait for
                // a later call.
                if (newEvent == null) {
                    Logger.logDebug("newEvent is null");
                    return;
                }

                // previous event
                AdIdentity previousEvent = loadPreviousEvent();

                // The condition below queues the identity when nothing was saved before, when the
                // adid changed, or when the tracking flag differs: with new tracking true and
                // previous false, !true == false evaluates to true.
                Logger.logDebug("newEvent: " + newEvent.toJson());
                /* 新規 adid取得後、取得したものと以前と異なる場合もしくはトラッキングフラグON/OFFが切り替わっている場合にイベントを生成する（イベントを保存する）*/
                /* 1日1回、最初のセッション開始時にcroproサービスに対してセッション情報を送信する */
                // The daily stamp comes first so that it is marked on every run, whatever else sends.
                if (markDailyStamp("last_login_stamp_event") ||
                        previousEvent == null ||
                        !newEvent.getAdid().equals(previousEvent.getAdid()) ||
                        !newEvent.isTracking() == previousEvent.isTracking()
                  ) {
                    Logger.logDebug("hasNewEvent: adid: " + newEvent.getAdid()
                                    + " tracking: " + newEvent.isTracking());
                    // Queued and saved as previous before any send, so the next comparison is
                    // against what was queued, while the unsent copy stays in the queue until the
                    // server accepts it.
                    queueEvent(newEvent);
                    savePreviousEvent(newEvent);

                }

                // Drains the queue head first: peek, post, and pop only after postEvent reports
                // success, so an entry is removed only once the server answered 200 or a 4xx code.
                while (hasUnsentEvent()) {
                    AdIdentity event = peekUnsentEvent();
                    if (event == null) {
                        Logger.logDebug("event is null");
                        break;
                    }
                    Logger.logDebug("Event: " + event.toJson());
                    // A failed post leaves the head in place; the remaining entries keep their
                    // order and wait for the retry.
                    if (postEvent(event) == false) {
                        // 失敗時は、キューイングせずに抜ける
                        break;
                    }
                    popUnsentEvent();
                }

                // Anything still queued here means a post failed or stopped the loop, so a timed
                // retry is armed.
                if (hasUnsentEvent()) {
                    scheduleRetransmit();
                }
                Logger.logVerbose("background task finished");
            }
        });
    }


    /**
     * イベント(trackingFlag, adid)をサーバに送信する
     *
     * @param event AdIdentity
     * @return true if 送信済みとして扱える（4xx を含む）
     */
    private boolean postEvent(AdIdentity event) {
        // Starts false, so only a 200 or a 4xx reply counts as sent; other codes and any exception
        // leave it false and keep the event queued.
        boolean result = false;
        HttpURLConnection connection = null;
        Logger.logVerbose(endpoints.buildUrl("/attendance/receive"));
        Logger.logDebug(event.toJson());
        try {
            // buildUrl appends the path to the config's base; sendPendingEvents creates the config
            // with this same path.
            URL url = new URL(endpoints.buildUrl("/attendance/receive"));

            // 本文のpairをURLEncode化
            //adidをURLEncode化
            String bodyString = event.buildRequestBody(endpoints.getConsumerKey());

            // Encoded once, so the fixed length set below matches exactly the bytes written.
            byte[] sendData = bodyString.getBytes("UTF-8");

            // POST送信の設定を行う
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);  // POSTデータ送信のため
            connection.setUseCaches(false);
            // Connect and read each time out after 30 seconds; a timeout surfaces as an
            // IOException and the post counts as failed.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The signature is computed over the body string, not the encoded bytes, keyed by the
            // consumer secret's bytes in the platform default charset.
            connection.setRequestProperty("X-Auth-Signature",
                    CryptoUtils.hmacSha256(
                            endpoints.getConsumerSecret().getBytes(),
                            bodyString));
            // Fixed-length streaming sends the body without buffering it all first; writing more
            // or fewer bytes than this length fails the request.
            connection.setFixedLengthStreamingMode(sendData.length);

            BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
            bos.write(sendData, 0, sendData.length);
            bos.flush();
            bos.close();

            Logger.logVerbose("postEvent request body: " + event.buildRequestBody(endpoints.getConsumerKey()));
            // getResponseCode sends the request and reads the status; later calls on this
            // connection return the same code without another request.
            Logger.logVerbose("postEvent url: " + connection.getURL().toString() + " rescode: " + connection.getResponseCode());
            Logger.logVerbose("postEvent signature: " + connection.getRequestProperty("X-Auth-Signature"));

            // Example: 200 gives true; 404 gives true with a warning; 500 leaves false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
            } else if (connection.getResponseCode() >= 400 && connection.getResponseCode() < 500) {
                // エラーチェック
                Logger.logWarning("invalid response code: " + connection.getResponseCode() + " message: " + connection.getResponseMessage());
                // 4xx は送信済みとして扱う
                result = true;
            }

        } catch (IOException e) {
            // Failures to connect, write or read land here and return false, so the caller keeps
            // the event and retries; any other exception below does the same.
            Logger.logVerbose("postEvent: IOException");

        } catch (Exception e) {
            Logger.logVerbose("postEvent: Exception");

        } finally {
            if (connection != null) {
                // Runs on every path, including after exceptions, so the connection is always
                // released.
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * サーバにマーケティングデータを送信する
     *
     * @param context     Activity Context
     * @param accountCode Account Code
     */
    public void sendConfig(Context context, final String accountCode) {
        // Stored before the empty-code check, so even a call that sends nothing sets appContext.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        // A null or empty account code returns before preferences or endpoints are touched, and
        // nothing is queued.
        if (accountCode == null || accountCode.length() == 0) {
            return;
        }

        // 永続化データパラメータ設定
        CroproPrefs.init(appContext);

        // エンドポイント設定
        instance.endpoints = CroproConfig.create(context.getApplicationContext(), "/config/receive");

        // Same flow as sendPendingEvents on the same background thread, but with its own
        // preference keys, so the config and event queues never mix.
        handler.post(new Runnable() {
            @Override public void run() {

                Logger.logVerbose("background task started");

                // データ送信処理をスルー
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) != 0) {
                    Logger.logVerbose("Google play is not avaiable");
                    return;
                }

                // new Config Infomation
                DeviceFingerprint newConfigInfo = DeviceFingerprint.DeviceFingerprintFactory.fromDevice(appContext, accountCode);
                // Returning here also skips draining config entries queued by earlier runs.
                if (newConfigInfo == null) {
                    Logger.logDebug("newConfigInfo is null");
                    return;
                }

                // Previous Config Infomation
                DeviceFingerprint previouseConfigInfo = loadPreviousConfig();

                // Queues on the first config run of each day, or when the adid, fingerprint or
                // country differs from the saved copy; the daily stamp has its own key, so an
                // event run on the same day does not suppress it.
                Logger.logDebug("newConfigInfo: " + newConfigInfo.toJson());
                /* 1日1回、最初のセッション開始時にcroproサービスに対してセッション情報を送信する */
                if (markDailyStamp("last_login_stamp_config")
                        || previouseConfigInfo == null
                        || !newConfigInfo.getAdid().equals(previouseConfigInfo.getAdid())
                        || !newConfigInfo.getFingerprint().equals(previouseConfigInfo.getFingerprint())
                        || !newConfigInfo.getCountry().equals(previouseConfigInfo.getCountry())) {

                    Logger.logDebug("hasNewEvent: adid: " + newConfigInfo.getAdid()
                                    + " fingerPrint: " + newConfigInfo.getFingerprint()
                                    + " country: " + newConfigInfo.getCountry());
                    // Saved right after queueing, so an identical config later the same day is not
                    // queued again even while this one is still unsent.
                    queueConfig(newConfigInfo);
                    savePreviousConfig(newConfigInfo);
                }

                // Same peek, post and pop order as the event loop; postConfig treats 200 and 4xx
                // as sent.
                while (hasUnsentConfig()) {
                    DeviceFingerprint ConfigInfo = peekUnsentConfig();
                    if (ConfigInfo == null) {
                        Logger.logDebug("configInfo is null");
                        break;
                    }
                    Logger.logDebug("configInfo: " + ConfigInfo.toJson());
                    if (postConfig(ConfigInfo) == false) {
                        // 失敗時は、キューイングせずに抜ける
                        break;
                    }
                    popUnsentConfig();
                }

                // Uses the shared retry timer; scheduleRetransmit does nothing if a retry is
                // already pending.
                if (hasUnsentConfig()) {
                    scheduleRetransmit();
                }

                Logger.logVerbose("background task finished");
            }
        });
    }

    private boolean postConfig(DeviceFingerprint data) {
        // Starts true, but every non-200 code outside 400–499 and every exception sets it to
        // false, so the outcome matches postEvent.
        boolean result = true;
        HttpURLConnection connection = null;
        Logger.logVerbose(endpoints.buildUrl("/config/receive"));
        Logger.logDebug(data.toJson());
        try {
            URL url = new URL(endpoints.buildUrl("/config/receive"));

            // 本文のpairをURLEncode化
            //configDataをURLEncode化
            String bodyString = data.buildRequestBody(endpoints.getConsumerKey());

            byte[] sendData = bodyString.getBytes("UTF-8");

            // POST送信の設定を行う
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);  // POSTデータ送信のため
            connection.setUseCaches(false);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("X-Auth-Signature",
                    CryptoUtils.hmacSha256(
                            endpoints.getConsumerSecret().getBytes(),
                            bodyString));
            connection.setFixedLengthStreamingMode(sendData.length);

            BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
            bos.write(sendData, 0, sendData.length);
            bos.flush();
            bos.close();

            Logger.logVerbose("postConfigInfo request body: " + data.buildRequestBody(endpoints.getConsumerKey()));
            Logger.logVerbose("postConfigInfo url: " + connection.getURL().toString() + " rescode: " + connection.getResponseCode());
            Logger.logVerbose("postConfigInfo signature: " + connection.getRequestProperty("X-Auth-Signature"));


            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
                // 応答の解析に失敗しても送信済みとして扱う
                try {
                    String responseString = new String(readResponse(connection));
                    JSONObject jsonData = new JSONObject(responseString);
                    // JSONObject.getString throws when any of the three keys is missing, so all
                    // three must be present before any status is logged.
                    String status = jsonData.getString("succeed");
                    String errorCode = jsonData.getString("error_code");
                    String errorMessage = jsonData.getString("message");


                    // succeed is compared as text; a JSON boolean true also matches, because
                    // getString returns its string form.
                    if (status != null && status.equals("true")) {
                        Logger.logVerbose("postConfigInfo Succeed");

                    } else if (status != null && status.equals("false")) {
                        Logger.logWarning("postConfigInfo ErrorCode:" + errorCode + ", errorMessage: " + errorMessage);

                    } else {
                        Logger.logError("status is null or invalid");
                    }

                } catch (IOException e) {
                    // error logging
                    Logger.logVerbose("postConfigInfo: IOException");

                } catch (Exception e) {
                    // error logging
                    Logger.logVerbose("postConfigInfo: Exception");
                }

            } else if (connection.getResponseCode() >= 400 && connection.getResponseCode() < 500) {
                // エラーチェック
                Logger.logWarning("invalid response code: " + connection.getResponseCode() + " message: " + connection.getResponseMessage());
                // 4xx は送信済みとして扱う
                result = true;
            } else {
                // Codes outside 200 and 400–499 mean failure, and the entry stays queued for the
                // retry.
                result = false;
            }
        } catch (IOException e) {
            // error logging
            Logger.logVerbose("postConfigInfo: IOException");
            result = false;

        } catch (Exception e) {
            // error logging
            Logger.logVerbose("postConfigInfo: Exception");
            result = false;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }


    /**
     * サーバに購入情報を送信する。
     *
     * @param price     購買価値
     * @param currency     通貨単位
     */
    public void sendPurchase(final double price, final String currency) {
        // Returns silently if no context-storing call has run yet; purchases are never queued, so
        // this call's data is not kept.
        if (appContext == null)
            return;

        // purchase 情報を送信するための endpoint を作る
        instance.endpoints = CroproConfig.create(appContext.getApplicationContext(), "/purchase/receive");

        handler.post(new Runnable() {
            @Override public void run() {
                Logger.logVerbose("background task started");

                // データ送信処理をスルー
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) != 0) {
                    Logger.logVerbose("Google play is not avaiable");
                    return;
                }

                //new purchaseInfo
                PurchaseRecord newPurchaseInfo = PurchaseRecord.PurchaseRecordFactory.create(appContext, price, currency);

                if (newPurchaseInfo == null) {
                    Logger.logDebug("newPurchaseInfo is null");
                    return;
                }

                Logger.logDebug("newPurchaseInfo: " + newPurchaseInfo.toJson());

                // The result is ignored: a failed purchase post is neither retried nor stored.
                postPurchase(newPurchaseInfo);
            }
        });

    }

    private boolean postPurchase(PurchaseRecord data) {
        // Same result rules as postConfig: 200 and 4xx give true, anything else gives false.
        boolean result = true;
        HttpURLConnection connection = null;
        Logger.logVerbose(endpoints.getBaseUrl());
        Logger.logDebug(data.toJson());
        try {
            // The path is named here, as endpoints may have been replaced by a later send call.
            URL url = new URL(endpoints.buildUrl("/purchase/receive"));

            // 本文のpairをURLEncode化
            //PurchaseInfoをURLEncode化
            String bodyString = data.buildRequestBody(endpoints.getConsumerKey());

            byte[] sendData = bodyString.getBytes("UTF-8");

            // POST送信の設定を行う
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);  // POSTデータ送信のため
            connection.setUseCaches(false);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("X-Auth-Signature",
                    CryptoUtils.hmacSha256(
                            endpoints.getConsumerSecret().getBytes(),
                            bodyString));
            connection.setFixedLengthStreamingMode(sendData.length);

            BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
            bos.write(sendData, 0, sendData.length);
            bos.flush();
            bos.close();

            Logger.logVerbose("postPurchaseInfo request body: " + data.buildRequestBody(endpoints.getConsumerKey()));
            Logger.logVerbose("postPurchaseInfo url: " + connection.getURL().toString() + " rescode: " + connection.getResponseCode());
            Logger.logVerbose("postPurchaseInfo signature: " + connection.getRequestProperty("X-Auth-Signature"));
            // The reply body is parsed only for logging; its content never changes the returned
            // result.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;

                // 応答の解析に失敗しても送信済みとして扱う
                try {
                    String responseString = new String(readResponse(connection));
                    JSONObject jsonData = new JSONObject(responseString);
                    String status = jsonData.getString("succeed");
                    String errorCode = jsonData.getString("error_code");
                    String errorMessage = jsonData.getString("message");


                    if (status != null && status.equals("true")) {
                        Logger.logVerbose("postPurchaseInfo Succeed");
                    } else if (status != null && status.equals("false")) {
                        Logger.logWarning("postPurchaseInfo ErrorCode:" + errorCode + ", errorMessage: " + errorMessage);
                    } else {
                        Logger.logError("status is null or invalid");
                    }
                } catch (IOException e) {
                    // error logging
                    Logger.logVerbose("postPurchaseInfo: IOException");
                } catch (Exception e) {
                    // error logging
                    Logger.logVerbose("postPurchaseInfo: Exception");
                }
            } else if (connection.getResponseCode() >= 400 && connection.getResponseCode() < 500) {
                // エラーチェック
                Logger.logWarning("invalid response code: " + connection.getResponseCode() + " message: " + connection.getResponseMessage());
                // 4xx は送信済みとして扱う
                result = true;
            } else {
                result = false;
            }
        } catch (IOException e) {
            // error logging
            Logger.logVerbose("postPurchaseInfo: IOException");
            result = false;

        } catch (Exception e) {
            // error logging
            Logger.logVerbose("postPurchaseInfo: Exception");
            result = false;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * サーバにシェア情報を送信する
     *
     * @param context     Activity Context
     * @param title       title
     * @param message     message
     */
    public void sendShare(Context context,
                          final String title,
                          final String message,
                          final Boolean insShowDialog,
                          final Cropro.ResultCallback callback) {
        // Once stored, the first context is kept even when a different context is passed later.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        // showDialog and shareCallback are fields, so a later sendShare replaces them for tasks
        // that have not run yet; title and message in this task come from the captured parameters
        // instead.
        showDialog = insShowDialog;
        // sharesInfo 情報を送信するための endpoint を作る
        instance.endpoints = CroproConfig.create(appContext.getApplicationContext(), "/shares/create/cropro");
        // Kept for resendShare, which rebuilds the share from these fields.
        shareTitle = title;
        shareMessage = message;

        shareCallback = callback;

        // Codes reported through the callback: 9 when opt-out blocks the share, 8 when it was not
        // sent, and the server's error_code after a 200 reply carrying a succeed field.
        handler.post(new Runnable() {
            @Override public void run() {
                Logger.logVerbose("background task started");

                // データ送信処理をスルー
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) != 0) {
                    Logger.logVerbose("Google play is not avaiable");
                    return;
                }
                // オプトアウト検知
                if(AppUtil.isOptOutEnabled()){
                    // The share is stopped only when opt-out is enabled and
                    // isGoogleSettingsInstalled returns false; with opt-out on and that check
                    // true, sending continues.
                    if(!AppUtil.isGoogleSettingsInstalled(appContext)){
                        // ダイアログ設定有効時
                        if(showDialog) {
                            // DialogActivity receives 1 under the key of its own simple class
                            // name, while postShare passes 2 for a server refusal; NEW_TASK is
                            // required because the activity is started from the application
                            // context.
                            Intent intent = new Intent(appContext, DialogActivity.class);
                            intent.putExtra(DialogActivity.class.getSimpleName(), 1);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                        if(shareCallback != null ) {
                            shareCallback.onResult(9, "オプトアウト設定がONになっています");
                        }

                        // Returns without building or sending the share record.
                        return;
                    }

                }

                //new sharesInfo
                ConversionRecord newSharesInfo = ConversionRecord.ConversionRecordFactory.create(appContext, title, message);

                // A null record ends the task with no callback at all.
                if (newSharesInfo == null) {
                    Logger.logDebug("newPurchaseInfo is null");
                    return;
                }

                Logger.logDebug("newSharesInfo: " + newSharesInfo.toJson());

                // Checked before the post, so an offline device reports 8 without attempting a
                // connection.
                if(!CryptoUtils.isNetworkAvailable(appContext)){
                        if(callback != null){
                            // Code 8 means the share was not sent: no network here, or a failed
                            // post below. The share is not queued, and only resendShare sends it
                            // again.
                            callback.onResult(8, "ネットワークに繋がってない");
                        }

                    return;
                }

                // ネットワーク接続時の処理
                if (!postShare(newSharesInfo, callback) && callback != null) {
                    // Reached when postShare returned false, that is, after an exception or a
                    // reply code outside 200 and 400–499.
                    callback.onResult(8, "ネットワークに繋がってない");
                }
                return;
            }
        });

    }

    /**
     * Runs the same steps as sendShare, but with the title, message, callback and dialog setting
     * saved by the latest sendShare, building a fresh record instead of replaying a stored one.
     */
    public void resendShare() {

        handler.post(new Runnable() {
            @Override public void run() {
                Logger.logVerbose("background task started");

                // データ送信処理をスルー
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) != 0) {
                    Logger.logVerbose("Google play is not avaiable");
                    return;
                }
                // オプトアウト検知
                if(AppUtil.isOptOutEnabled()){
                    if(!AppUtil.isGoogleSettingsInstalled(appContext)){
                        // ダイアログ設定有効時
                        if(showDialog) {
                            Intent intent = new Intent(appContext, DialogActivity.class);
                            intent.putExtra(DialogActivity.class.getSimpleName(), 1);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                        if(shareCallback != null ) {
                            shareCallback.onResult(9, "オプトアウト設定がONになっています");
                        }

                        return;
                    }

                }

                //new sharesInfo
                ConversionRecord newSharesInfo = ConversionRecord.ConversionRecordFactory.create(appContext, shareTitle, shareMessage);

                // If sendShare was never called, the title and message passed to the factory above
                // are null.
                if (newSharesInfo == null) {
                    Logger.logDebug("newPurchaseInfo is null");
                    return;
                }

                Logger.logDebug("newSharesInfo: " + newSharesInfo.toJson());

                // Unlike sendShare, every outcome here is reported through the shareCallback
                // field.
                if(!CryptoUtils.isNetworkAvailable(appContext)){
                    if(shareCallback != null){
                        shareCallback.onResult(8, "ネットワークに繋がってない");
                    }

                    return;
                }

                // ネットワーク接続時の処理
                if (!postShare(newSharesInfo, shareCallback) && shareCallback != null) {
                    shareCallback.onResult(8, "ネットワークに繋がってない");
                }
                return;
            }
        });

    }

    private boolean postShare(ConversionRecord data, Cropro.ResultCallback callback) {
        // Same result rules as the other posts, but after a 200 reply the callback also receives
        // the server's code and message.
        boolean result = true;
        HttpURLConnection connection = null;
        Logger.logVerbose(endpoints.getBaseUrl());
        Logger.logDebug(data.toJson());
        try {
            URL url = new URL(endpoints.buildUrl("/shares/create/cropro"));

            // 本文のpairをURLEncode化
            //sharesInfoをURLEncode化
            String bodyString = data.buildRequestBody(endpoints.getConsumerKey());

            byte[] sendData = bodyString.getBytes("UTF-8");

            // POST送信の設定を行う
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);  // POSTデータ送信のため
            connection.setUseCaches(false);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("X-Auth-Signature",
                    CryptoUtils.hmacSha256(
                            endpoints.getConsumerSecret().getBytes(),
                            bodyString));
            connection.setFixedLengthStreamingMode(sendData.length);

            BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
            bos.write(sendData, 0, sendData.length);
            bos.flush();
            bos.close();

            Logger.logVerbose("postSharesInfo request body: " + data.buildRequestBody(endpoints.getConsumerKey()));
            Logger.logVerbose("postSharesInfo url: " + connection.getURL().toString() + " rescode: " + connection.getResponseCode());
            Logger.logVerbose("postSharesInfo signature: " + connection.getRequestProperty("X-Auth-Signature"));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
                // 応答の解析に失敗しても送信済みとして扱う
                try {
                    // Read only for 200, since getInputStream throws for error status codes.
                    String responseString = new String(readResponse(connection));
                    JSONObject jsonData = new JSONObject(responseString);
                    String status = jsonData.getString("succeed");
                    String errorCode = jsonData.getString("error_code");
                    String errorMessage = jsonData.getString("message");
                    if (status != null && status.equals("true")) {
                        Logger.logVerbose("postSharesInfo Succeed");

                        if(callback != null) {
                            // Integer.parseInt throws for a non-numeric error_code; the inner
                            // catch then swallows it, no callback is made, and the result stays
                            // true.
                            callback.onResult(Integer.parseInt(errorCode), errorMessage);
                        }

                    } else if (status != null && status.equals("false")) {
                        Logger.logWarning("postSharesInfo ErrorCode:" + errorCode + ", errorMessage: " + errorMessage);

                        if(callback != null) {
                            // The callback runs on the background thread, before any dialog is
                            // started.
                            callback.onResult(Integer.parseInt(errorCode), errorMessage);
                        }

                        // Only a refusal with succeed false opens the dialog, passing 2 under the
                        // same extra key the opt-out dialog uses.
                        if(showDialog) {
                            PackageManager pm = appContext.getPackageManager();
                            Intent intent = new Intent();
                            intent.setClassName("com.google.android.gms", "com.google.android.gms.app.settings.GoogleSettingsActivity");
                            pm.queryIntentActivities(intent, 0).size();

                            Intent dialogIntent = new Intent(appContext, DialogActivity.class);
                            dialogIntent.putExtra(DialogActivity.class.getSimpleName(), 2);
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(dialogIntent);

                        }
                    } else {
                        Logger.logError("status is null or invalid");
                    }
                } catch (IOException e) {
                    // error logging
                    Logger.logVerbose("postSharesInfo: IOException");
                } catch (Exception e) {
                    // error logging
                    Logger.logVerbose("postSharesInfo: Exception");
                }
            } else if (connection.getResponseCode() >= 400 && connection.getResponseCode() < 500) {
                // エラーチェック
                Logger.logWarning("invalid response code: " + connection.getResponseCode() + " message: " + connection.getResponseMessage());
                // 4xx は送信済みとして扱う
                result = true;
            } else {
                // Codes outside 200 and 400–499 return false, and sendShare or resendShare then
                // report code 8; a 4xx reply returns true with no callback.
                result = false;
            }
        } catch (IOException e) {
            // error logging
            Logger.logVerbose("postSharesInfo: IOException");
            // Exceptions return false, so the caller reports code 8.
            result = false;

        } catch (Exception e) {
            // error logging
            Logger.logVerbose("postSharesInfo: Exception");
            result = false;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }


    /**
     * http リスポンスからデータを取得する
     *
     * @param http connection to read from
     * @return the entire response text from the server
     */
    private StringBuilder readResponse(HttpURLConnection http) throws IOException {
        // Called only for 200 replies.
        InputStream in = http.getInputStream();
        StringBuilder response = new StringBuilder();

        // Reads line by line with a 1000-character buffer in the default charset; line breaks are
        // dropped when joining, which a JSON body tolerates because they are only whitespace
        // there.
        BufferedReader input = new BufferedReader(new InputStreamReader(in), 1000);
        String line = input.readLine();
        while (line != null) {
            response.append(line);
            line = input.readLine();
        }
        // Closing both releases the stream; callers still disconnect in their finally blocks.
        in.close();
        input.close();

        // Returned as a StringBuilder; callers turn it into a String with new String(...).
        return response;
    }

    /**
     * Reads the identity last written by savePreviousEvent; with nothing stored the factory
     * receives null, and a null result makes sendPendingEvents treat the current identity as new.
     */
    private static AdIdentity loadPreviousEvent() {
        String jsonString = CroproPrefs.getString("previous_event", null);
        return AdIdentity.AdIdentityFactory.fromJson(jsonString);
    }

    /**
     * Config counterpart of loadPreviousEvent, under previous_config.
     */
    private static DeviceFingerprint loadPreviousConfig() {
        String jsonString = CroproPrefs.getString("previous_config", null);
        return DeviceFingerprint.DeviceFingerprintFactory.fromJson(jsonString);
    }

    /**
     * Overwrites the single saved copy, so only the latest identity is kept for comparison.
     */
    private void savePreviousEvent(AdIdentity event) {
        CroproPrefs.putString("previous_event", event.toJson());
    }

    private void savePreviousConfig(DeviceFingerprint configInfo) {
        CroproPrefs.putString("previous_config", configInfo.toJson());
    }

    /*
    * 未送信のEventを保存する
    *
    * queueEvent()
    * peekUnsentEvent, popUnsentEvent
    *
    */
    private synchronized void queueEvent(AdIdentity event) {
        // Appends to a JSON array kept as one preference string under unsent_events, oldest first;
        // synchronized guards this read-modify-write against the other queue methods on this
        // object.
        if (event == null) {
            Logger.logVerbose("can't push null event");
            return;
        }

        // [{event1}, .. ]
        String jsonEventsString = CroproPrefs.getString("unsent_events", null);
        JSONArray jsonEvents;
        if (jsonEventsString != null) {
            try {
                jsonEvents = new JSONArray(jsonEventsString);
            } catch (JSONException e) {
                Logger.logWarning("can't parse json:" + jsonEventsString);
                // Stored text that fails to parse is replaced, so earlier unsent entries are lost
                // and the queue restarts with only this entry.
                jsonEvents = new JSONArray();
            }
        } else {
            jsonEvents = new JSONArray();
        }

        // Added at the end, while popUnsentEvent removes index 0, which makes the queue first in,
        // first out.
        jsonEvents.put(event.toJson());

        // save
        CroproPrefs.putString("unsent_events", jsonEvents.toString());
    }

    /**
     * Same as queueEvent for config records under unsent_config; an unparsable stored array is
     * likewise replaced.
     */
    private synchronized void queueConfig(DeviceFingerprint event) {
        if (event == null) {
            Logger.logVerbose("can't push null configInfo");
            return;
        }

        // [{configInfo1}, .. ]
        String jsonConfigString = CroproPrefs.getString("unsent_config", null);
        JSONArray jsonConfig;
        if (jsonConfigString != null) {
            try {
                jsonConfig = new JSONArray(jsonConfigString);
            } catch (JSONException e) {
                Logger.logWarning("can't parse json:" + jsonConfigString);
                jsonConfig = new JSONArray();
            }
        } else {
            jsonConfig = new JSONArray();
        }

        jsonConfig.put(event.toJson());

        // save
        CroproPrefs.putString("unsent_config", jsonConfig.toString());
    }

    /**
     * Returns the head entry without changing storage; null when nothing is stored, the array is
     * empty, or the text fails to parse.
     */
    private synchronized AdIdentity peekUnsentEvent() {
        String jsonEventsString = CroproPrefs.getString("unsent_events", null);
        if (jsonEventsString != null) {
            try {
                JSONArray jsonEvents = new  JSONArray(jsonEventsString);
                if (jsonEvents != null && jsonEvents.length() > 0) {
                    // getString returns the JSON text for both the string entries written by
                    // queueEvent and the object entries rewritten by popUnsentEvent.
                    return AdIdentity.AdIdentityFactory.fromJson(jsonEvents.getString(0));
                }
            }catch (JSONException e){
                return null;
            }

        } else {
            Logger.logVerbose("can't peak Event in peakUnsentEvent");
        }

        return null;
    }

    /**
     * Config counterpart of peekUnsentEvent, reading unsent_config.
     */
    private synchronized DeviceFingerprint peekUnsentConfig() {
        String jsonConfigString = CroproPrefs.getString("unsent_config", null);
        if (jsonConfigString != null) {
            try {
                JSONArray jsonConfig = new  JSONArray(jsonConfigString);
                if (jsonConfig != null && jsonConfig.length() > 0) {
                    return DeviceFingerprint.DeviceFingerprintFactory.fromJson(jsonConfig.getString(0));
                }
            }catch (JSONException e){
                return null;
            }

        } else {
            Logger.logVerbose("can't peak ConfigInfo in peakUnsentConfigInfo");

        }

        return null;
    }

    /**
     * Removes the head by rebuilding the array from index 1 and returns the removed entry parsed;
     * with a single entry the key is deleted rather than an empty array stored.
     */
    private synchronized AdIdentity popUnsentEvent() {
        String jsonEventsString = CroproPrefs.getString("unsent_events", null);
        if (jsonEventsString != null) {
            try {
                JSONArray jsonEvents = new  JSONArray(jsonEventsString);
                JSONArray tmpEvents = new JSONArray();
                if (jsonEvents != null && jsonEvents.length() > 0) {
                    if (jsonEvents.length() > 1) {
                        for (int i = 1; i < jsonEvents.length(); i++) {
                            String mString = jsonEvents.getString(i);
                            // The remaining entries are stored back as JSON objects rather than
                            // strings; an entry that is not a JSON object throws, the catch
                            // returns null, and storage is left as it was.
                            JSONObject mJsonEventsString = new JSONObject(mString);
                            tmpEvents.put(mJsonEventsString);
                        }
                        CroproPrefs.putString("unsent_events", tmpEvents.toString());
                    } else {
                        CroproPrefs.remove("unsent_events");
                    }
                    // The parsed head is returned, although the send loops ignore it.
                    return AdIdentity.AdIdentityFactory.fromJson(jsonEvents.getString(0));
                }
            }catch (JSONException e){
                return null;
            }

        } else {
            Logger.logVerbose("can't peak Event in popUnsentEvent");
        }
        return null;
    }

    /**
     * Config counterpart of popUnsentEvent under unsent_config, with the same rebuild and delete
     * rules.
     */
    private synchronized DeviceFingerprint popUnsentConfig() {
        String jsonConfigString = CroproPrefs.getString("unsent_config", null);
        if (jsonConfigString != null) {
            try {
                JSONArray jsonConfig = new  JSONArray(jsonConfigString);
                JSONArray tmpConfig = new JSONArray();
                if (jsonConfig != null && jsonConfig.length() > 0) {
                    if (jsonConfig.length() > 1) {
                        for (int i = 1; i < jsonConfig.length(); i++) {
                            String mString = jsonConfig.getString(i);
                            JSONObject mJsonConfigsString = new JSONObject(mString);
                            tmpConfig.put(mJsonConfigsString);
                        }
                        CroproPrefs.putString("unsent_config", tmpConfig.toString());
                    } else {
                        CroproPrefs.remove("unsent_config");
                    }
                    return DeviceFingerprint.DeviceFingerprintFactory.fromJson(jsonConfig.getString(0));
                }
            }catch (JSONException e){
                return null;
            }

        } else {
            Logger.logVerbose("can't peak ConfigInfo in popUnsentConfigInfo");

        }
        return null;
    }

    /**
     * True only when the head parses and isValid accepts it; an invalid head makes the queue look
     * empty, so the send loop stops and no retry is armed while the entry stays stored.
     */
    private synchronized boolean hasUnsentEvent() {
        AdIdentity event = peekUnsentEvent();
        return event != null && event.isValid();
    }

    /**
     * Config counterpart of hasUnsentEvent.
     */
    private synchronized boolean hasUnsentConfig() {
        DeviceFingerprint configInfo = peekUnsentConfig();
        return configInfo != null && configInfo.isValid();
    }

    /**
     * Runs on the Timer's thread, not the handler thread; it only decides and hands off, because
     * sendPendingEvents posts the real work to the handler. Only the event queue is checked here.
     */
    private void onRetransmitTimer() {
        Logger.logDebug("onTimerFired. next: " + retransmitDelay / 1000);

        if (hasUnsentEvent()) {
            // When offline, it registers the receiver instead of rescheduling, and onConnected
            // restarts the send.
            if (CryptoUtils.isNetworkAvailable(appContext)) {
                sendPendingEvents(appContext);
            } else {
                // wait for a network connection
                registerNetworkReceiver();
            }
        }
    }

    /*
    保存済みの日付と現在の日付を比較し、その日の初回呼び出しかを判定する。
    初回呼び出し時は現在の日付を保存してtrueを返す。2回目以降はfalseを返す。
     */
    @SuppressLint("SimpleDateFormat") private static Boolean markDailyStamp(String key){
        // A missing key reads as 0, which is below any yyyyMMdd number, so the first call ever
        // returns true. Because yyyyMMdd orders like the calendar, a later day in the default time
        // zone always gives a larger number; if the clock moves back, calls return false until the
        // saved day is passed.
        long previous = CroproPrefs.getLong(key, 0);
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        long current = (Long.valueOf(dateFormat.format(new Date())));
        if (previous < current) {
            CroproPrefs.putLong(key, current);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Arms one daemon Timer that fires after retransmitDelay; a call made while one is pending
     * returns early and leaves the delay unchanged.
     */
    private void scheduleRetransmit() {
        Logger.logDebug("setRetransmitTimer: " + retransmitDelay / 1000);

        if (retransmitTimer != null) {
            // already scheduled
            return;
        }
        // A daemon timer thread does not keep the process alive, and each retry creates a new
        // Timer.
        retransmitTimer = new Timer(true);
        retransmitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onRetransmitTimer();
                // Cleared only after onRetransmitTimer returns, so a scheduleRetransmit call made
                // before this line still sees the old timer and returns early.
                retransmitTimer = null;
            }
        }, retransmitDelay);

        // Doubled after scheduling, so this retry used the old value: 10 seconds now, 20 seconds
        // next time, then 40.
        retransmitDelay = retransmitDelay * 2;
    }

    private void registerNetworkReceiver() {
        // Registered on the application context with NetworkReceiver.INTENT_FILTER; onConnected
        // undoes it.
        appContext.registerReceiver(networkReceiver, NetworkReceiver.INTENT_FILTER);
    }

    private void unregisterNetworkReceiver() {
        appContext.unregisterReceiver(networkReceiver);
    }

    /**
     * Called by NetworkReceiver when connectivity returns; it posts the event send and then
     * unregisters, so later connectivity changes are ignored until the next offline retry.
     */
    @Override public void onConnected() {
        Logger.logDebug("onConnected");
        sendPendingEvents(appContext);
        unregisterNetworkReceiver();
    }

}
