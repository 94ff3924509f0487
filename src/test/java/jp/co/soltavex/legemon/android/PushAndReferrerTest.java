/*
 * Tests the app's push and install referrer handling: deliver() builds the intent that FCM hands
 * to MyFirebaseMessagingService and runs the service on it, and the notifications that follow are
 * read through the shadow NotificationManager. The token refresh service must log the new token
 * under the tag "FCM", and an install referrer broadcast must reach the analytics receiver, which
 * stores the referrer.
 */
package jp.co.soltavex.legemon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushAndReferrerTest {

    /** Delivers a message to the app's messaging service as FCM does: its fields as extras. */
    private static void deliver(String... fields) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234567890");
        // The fields come in key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            message.putExtra(fields[i], fields[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void eachMessageShowsANotificationThatReplacesTheLastAndOpensTheSplash() throws Exception {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        deliver("gcm.notification.title", "Event", "gcm.notification.body", "The raid starts now");
        // The first message is posted with id 1 on "default_channel_id", and the channel itself
        // must be registered as well.
        Notification first = shadowOf(manager).getNotification(1);
        assertEquals("Event", shadowOf(first).getContentTitle());
        assertEquals("The raid starts now", shadowOf(first).getContentText());
        assertEquals("default_channel_id", first.getChannelId());
        assertTrue(manager.getNotificationChannel("default_channel_id") != null);

        deliver("body", "Stamina is full");
        // A new message removes notification 1 and posts as 2; with only a body, the title falls
        // back to "Legemon".
        assertNull(shadowOf(manager).getNotification(1));
        Notification second = shadowOf(manager).getNotification(2);
        assertEquals("Legemon", shadowOf(second).getContentTitle());
        assertEquals("Stamina is full", shadowOf(second).getContentText());

        // Sending the notification's PendingIntent must open SplashActivity.
        second.contentIntent.send();
        Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void tokenRefreshIsLogged() {
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        // The token must appear in the log as 32 lowercase hex digits after the fixed prefix.
        assertTrue(ShadowLog.getLogsForTag("FCM").get(0).msg.matches(">>> onTokenRefresh: [0-9a-f]{32}"));
    }

    @Test
    public void installReferrerReachesTheAnalyticsReceiver() {
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(AppHost.app().getPackageName())
                .putExtra("referrer", "utm_source=campaign_a");
        // The broadcast is limited to the app's own package; idle() lets the receiver run before
        // its stored value is read.
        AppHost.app().sendBroadcast(broadcast);
        AppHost.idle();
        assertEquals("utm_source=campaign_a",
                AppHost.app().getSharedPreferences("appanalyzerseed", 0).getString("referrer", null));
    }
}
