/*
 * Carries out on the test thread what Android would do for the app under test. Robolectric records
 * the activities and services the app starts and the permissions it requests but acts on none of
 * them, so these helpers read the requests from the shadows and fulfil them. idle and waitFor run
 * the main looper, which only runs queued work when told to, while background threads finish.
 * prepareDownloadService must run before anything binds DownloadService, or the bind has no binder
 * to connect to.
 */
package jp.co.soltavex.legemon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does for a run what Android does for the app: mounts the storage, answers permission requests
 * as a user taps them, starts the activities and services that the app starts, binds
 * DownloadService, and runs the main thread while background work finishes.
 */
public class AppHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts Google Play services on the device, as the ad-tracking SDK needs. */
    public static void installPlayServices() {
        // Only the package name is set, enough for package-manager lookups by name.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Answers the permission request that the activity has open: granted or denied. */
    public static String answerPermission(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission requested", request);
        String permission = request.requestedPermissions[0];
        if (allow) {
            // Granted before the result is dispatched, so a permission check inside the callback
            // already sees it.
            shadowOf(app()).grantPermissions(permission);
        }
        // As Android does: the activity's result dispatch closes its open request, then calls
        // onRequestPermissionsResult.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Called by reflection because the method is not public API; the request's own code lets
        // the activity match the result.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        return permission;
    }

    /** Starts the activity that `from` started, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // runToEndOfTasks also runs delayed posts, such as SplashActivity's one-second timer, so
        // the next started activity is recorded first.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup creates, starts and resumes the activity from the recorded intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Creates and starts each service that the app asked to start. */
    public static void runStartedServices() {
        Intent intent;
        // Each getNextStartedService removes one entry, so the loop ends on an empty queue and
        // also runs services started by earlier ones.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceClass(intent);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Creates DownloadService so that a bindService to it connects. */
    public static DownloadService prepareDownloadService() {
        Intent intent = new Intent(app(), DownloadService.class);
        // Only created, not started; its onBind binder is registered for this intent, so
        // bindService connects to this instance.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), DownloadService.class), service.onBind(intent));
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 20);
    }

    /** Runs the main thread until the condition holds, at most the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The long multiplication keeps large second counts from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Ends early once the condition holds; on timeout it returns without failing, leaving the
        // caller's assertions to report it.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // One last run so that work posted as the condition became true is done before returning.
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Needs an explicit intent; the component's class name picks the service class.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
