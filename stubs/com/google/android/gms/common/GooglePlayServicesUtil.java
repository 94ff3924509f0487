/*
 * Stand-in for Google Play services' availability check. Play services is a device service and
 * is not on this host; this answers from the device's package manager alone.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

    /** 0 (success) when the Play services package is installed, 1 (service missing) when not. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Checks presence only: no version-update-required or disabled result, unlike Play
            // services.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
