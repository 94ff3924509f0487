/*
 * Runs the Cropro SDK end to end under Robolectric against CroproServer and checks what the server
 * recorded per path and the status the install callback got. Before each test freshProcess nulls
 * the SDK's static context and preferences by reflection and readies storage and Play services, so
 * no state carries over; stopServer stops whichever server the test started last. The callback
 * writes its status into code, which starts at -1, and waitForCode pumps the main thread until it
 * changes, so a test expecting a second result resets it first. campaigns is the server's live
 * set, so adding to it changes what the server accepts.
 */
package jp.co.lorneto.cropro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.lorneto.cropro.activity.DialogActivity;
import jp.co.soltavex.legemon.android.AppHost;
import standin.CroproServer;

@RunWith(RobolectricTestRunner.class)
public class CroproTest {
    private final Context app = AppHost.app();
    private final Set<String> campaigns = Collections.synchronizedSet(new HashSet<String>(Collections.singleton("spring_campaign")));
    private final AtomicInteger code = new AtomicInteger(-1);
    private final Cropro.ResultCallback callback = (status, message) -> code.set(status);
    private CroproServer server;

    /** The SDK keeps its context and preferences in statics: a new process starts without them. */
    @Before
    public void freshProcess() throws Exception {
        // A null target makes Field.set write the static field; setAccessible lets it through
        // whatever the field's access modifier.
        for (Field field : new Field[] {CroProSdk.class.getDeclaredField("appContext"), CroproPrefs.class.getDeclaredField("prefs")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        AppHost.mountStorage();
        AppHost.installPlayServices();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        server = CroproServer.start(Collections.singletonMap("1001", "example-consumer-secret"), campaigns);
    }

    private List<Map<String, String>> recorded(String path) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // Iterates over a snapshot, so records the server appends meanwhile do not disturb the
        // loop; only records whose path field matches are kept.
        for (Map<String, String> record : new ArrayList<Map<String, String>>(server.records)) {
            if (path.equals(record.get("path"))) {
                found.add(record);
            }
        }
        return found;
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device read as offline; otherwise a connected Wi-Fi
        // network is reported.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void waitForCode() throws InterruptedException {
        AppHost.waitFor(() -> code.get() != -1);
    }

    @Test
    public void eachCallReachesTheServerSignedAndAnUnchangedEventIsSentOncePerDay() throws Exception {
        startServer();
        Cropro.initialize(app);
        Cropro.setUserId(app, "user-0001");
        Cropro.sendPurchase(480.0, "JPY");
        Cropro.trackInstall(app, "top_banner", "spring_campaign", true, callback);
        // A repeat of the same user id; the wait for exactly four records shows it sent nothing
        // new.
        Cropro.setUserId(app, "user-0001");
        waitForCode();
        AppHost.waitFor(() -> server.records.size() == 4);

        // The SDK is expected to send the advertising id held in this secure setting.
        String adid = Settings.Secure.getString(app.getContentResolver(), "advertising_id");
        assertEquals(adid, recorded("/attendance/receive").get(0).get("adid"));
        assertEquals("true", recorded("/attendance/receive").get(0).get("tracking"));
        assertEquals("user-0001", recorded("/config/receive").get(0).get("pid"));
        assertEquals("480.0", recorded("/purchase/receive").get(0).get("purchase"));
        assertEquals("spring_campaign", recorded("/shares/create/cropro").get(0).get("cpn"));
        assertEquals(0, code.get());

        Cropro.initialize(app);
        Cropro.setUserId(app, "user-0001");
        // Gives any further send a second to reach the server before the counts are checked.
        Thread.sleep(1000);
        assertEquals(1, recorded("/attendance/receive").size());
        assertEquals(1, recorded("/config/receive").size());
    }

    @Test
    public void eventQueuedWhileTheServerIsDownIsSentWhenTheNetworkComesBackOrTheRetryFires() throws Exception {
        // Offline before initialize, so the attendance event cannot be sent at once.
        setNetwork(false);
        Cropro.initialize(app);
        Thread.sleep(11000);
        // The server starts only after the 11-second wait, so every send tried during it finds
        // nothing listening.
        startServer();
        setNetwork(true);
        // setNetwork only changes what ConnectivityManager reports, so the change broadcast that
        // NetworkReceiver's filter matches is sent here by hand.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The server records before it answers: wait until the SDK has had the answer and dropped the event.
        AppHost.waitFor(() -> recorded("/attendance/receive").size() == 1
                && !app.getSharedPreferences("cropro_prefs", Context.MODE_PRIVATE).contains("unsent_events"));
        assertEquals(1, recorded("/attendance/receive").size());

        server.stop();
        // A changed advertising id, so the record can tell which event reached the server.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "adid-after-reset");
        Cropro.initialize(app);
        Thread.sleep(1000);
        // A new server with an empty record list, so recorded counts only what arrives after the
        // restart.
        startServer();
        // The second arming of the retry timer waits 20 s.
        AppHost.waitFor(() -> recorded("/attendance/receive").size() == 1, 30);
        // The record carries the id set before this initialize, not the one sent earlier.
        assertEquals("adid-after-reset", recorded("/attendance/receive").get(0).get("adid"));
    }

    @Test
    public void optOutGivesCode9AndTheSettingsDialogWhoseButtonOpensSettings() throws Exception {
        startServer();
        ContentResolver resolver = app.getContentResolver();
        // With limit_ad_tracking set, the call must end with code 9 before anything reaches the
        // server.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        ResolveInfo settingsScreen = new ResolveInfo();
        settingsScreen.activityInfo = new ActivityInfo();
        settingsScreen.activityInfo.packageName = "com.android.settings";
        settingsScreen.activityInfo.name = "Settings";
        // Gives the settings action a matching activity, so the intent the dialog's button starts
        // can be read back.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.SETTINGS"), settingsScreen);

        Cropro.trackInstall(app, "top_banner", "spring_campaign", true, callback);
        waitForCode();
        assertEquals(9, code.get());
        assertTrue(server.records.isEmpty());

        // Runs queued main-thread work so that the SDK's start of DialogActivity is recorded.
        AppHost.idle();
        Intent dialog = shadowOf((android.app.Application) app).getNextStartedActivity();
        // Robolectric only records started activities, so the dialog activity is built from the
        // recorded intent.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("android.settings.SETTINGS", shadowOf((android.app.Application) app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineOrAFailedPostGivesCode8() throws Exception {
        setNetwork(false);
        // No network: code 8 without any request.
        Cropro.trackInstall(app, "top_banner", "spring_campaign", true, callback);
        waitForCode();
        assertEquals(8, code.get());

        // Network on but no server started, so the post itself fails and gives code 8 too.
        setNetwork(true);
        code.set(-1);
        Cropro.trackInstall(app, "top_banner", "spring_campaign", true, callback);
        waitForCode();
        assertEquals(8, code.get());
    }

    @Test
    public void unknownCampaignGivesTheServersCodeAndTheErrorDialogWhoseRetrySendsAgain() throws Exception {
        startServer();
        Cropro.trackInstall(app, "top_banner", "summer_campaign", true, callback);
        waitForCode();
        // 3 is the server's answer for a campaign it does not know, and nothing was recorded.
        assertEquals(3, code.get());
        assertTrue(server.records.isEmpty());

        AppHost.idle();
        Intent dialog = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(2, dialog.getIntExtra("DialogActivity", 0));
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        // The server now knows the campaign, so the retry from the dialog's positive button
        // succeeds with code 0.
        campaigns.add("summer_campaign");
        code.set(-1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForCode();
        assertEquals(0, code.get());
        assertEquals("summer_campaign", recorded("/shares/create/cropro").get(0).get("cpn"));
    }
}
