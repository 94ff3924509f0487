/*
 * Logs FCM token and send events and turns each incoming message into a status bar notification
 * that opens SplashActivity. Notification ids come from a counter kept in the default
 * SharedPreferences under "notification_id". Each new notification cancels the previous id, so
 * only the latest stays visible. A message that carries both a notification payload and a data
 * payload posts twice, and the data version replaces the first.
 */
package jp.co.soltavex.legemon.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.soltavex.legemon.billing.AppLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		AppLog.log("FCM", ">>> TOKEN " + token);
	}

	@Override
	public void onMessageSent(String s) {
		//Push通知の送信に成功時
		AppLog.log("FCM", ">>> onMessageSent " + s);
		super.onMessageSent(s);
	}

	@Override
	public void onSendError(String s, Exception e) {
		//Push通知の送信に失敗時
		AppLog.log("FCM", ">>> onSendError " + s + ", " + e);
		super.onSendError(s, e);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		AppLog.log("FCM", ">>> From: " + remoteMessage.getFrom());
		String title = null;
		String body = null;
		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			AppLog.log("FCM", ">>> Notification Message");
			title = remoteMessage.getNotification().getTitle();
			AppLog.log("FCM", ">>> Notification Message Title: " + title);
			body = remoteMessage.getNotification().getBody();
			AppLog.log("FCM", ">>> Notification Message Body: " + body);
			showNotification(title, body);
		}

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			AppLog.log("FCM", ">>> Data Message");
			Map<String,String> map = remoteMessage.getData();
			// Title and body come from the "title" and "body" data keys; a missing title falls
			// back to the app name in showNotification.
			title = map.get("title");
			AppLog.log("FCM", ">>> Notification Message Title: " + title );
			body = map.get("body");
			AppLog.log("FCM", ">>> Notification Message Body: " + body );
			showNotification(title, body);
		}
	}

	private void showNotification(String title, String body) {
		//通知を表示
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored value is the id currently shown; it defaults to 0, so the first notification
		// gets id 1.
		int id = mSharedPrefs.getInt("notification_id", 0);
		int nmId = id + 1;
		AppLog.log("FCM", ">>> nmId:" + nmId);

		Intent notificationIntent = new Intent(MyFirebaseMessagingService.this, SplashActivity.class);
		// Every notification uses request code 0, and FLAG_CANCEL_CURRENT replaces the earlier
		// PendingIntent with a fresh one each time.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		String mCurrentContentTitle = getApplicationContext().getString(R.string.app_name);
		// Android O and later require a channel; creating one that already exists with the same id
		// leaves it unchanged, so this runs on every notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("default_channel_id", mCurrentContentTitle, NotificationManager.IMPORTANCE_DEFAULT));
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this, "default_channel_id")
						.setSmallIcon(R.drawable.small_ic_notify_fcm)
						.setTicker(mCurrentContentTitle)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(title == null ? mCurrentContentTitle : title)
						.setContentText(body);
		mBuilder.setContentIntent(contentIntent);

		Notification n = mBuilder.build();
		// Assigning replaces any flags the builder set; auto-cancel removes the notification once
		// the user taps it.
		n.flags = Notification.FLAG_AUTO_CANCEL;

		// Removes the previous notification; on the first run id 0 matches nothing.
		nm.cancel(id);
		nm.notify(nmId, n);

		// commit writes synchronously, so the next message reads the updated counter.
		mSharedPrefs.edit().putInt("notification_id", nmId).commit();
	}
}
