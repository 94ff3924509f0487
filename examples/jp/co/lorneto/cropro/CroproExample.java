/*
 * Runs the Cropro SDK's four entry points from an activity's onCreate under Robolectric, against a
 * CroproServer that knows one consumer key and the campaign spring_campaign, then prints the
 * records the server kept. Storage is mounted and Play services installed before the activity is
 * built, because onCreate fires every call at once. The test then pumps the main thread until the
 * install callback has stored a status and the server holds four records, one per call. The server
 * is stopped in finally whatever happened.
 */
package jp.co.lorneto.cropro;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.soltavex.legemon.android.AppHost;
import standin.CroproServer;

/**
 * A host app's part: its activity calls the SDK's four entry points. Runs against the stand-in
 * server and prints what the server recorded and the code that the install callback got.
 */
@RunWith(RobolectricTestRunner.class)
public class CroproExample {

    public static class HostActivity extends Activity {
        /**
         * Null until the callback runs; volatile so the test's polling sees a value written on
         * whichever thread runs the callback.
         */
        volatile Integer installCode;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Cropro.initialize(this);
            Cropro.setUserId(this, "user-0001");
            Cropro.sendPurchase(480.0, "JPY");
            Cropro.trackInstall(this, "top_banner", "spring_campaign", true, new Cropro.ResultCallback() {
                @Override
                public void onResult(int status, String message) {
                    System.out.println("=== trackInstall callback: code " + status + " (" + message + ")");
                    installCode = status;
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        CroproServer server = CroproServer.start(Collections.singletonMap("1001", "example-consumer-secret"),
                new HashSet<String>(Collections.singleton("spring_campaign")));
        try {
            AppHost.mountStorage();
            AppHost.installPlayServices();
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            AppHost.waitFor(() -> host.installCode != null && server.records.size() >= 4);
            for (Object record : server.records) {
                System.out.println("=== server recorded " + record);
            }
        } finally {
            server.stop();
        }
    }
}
