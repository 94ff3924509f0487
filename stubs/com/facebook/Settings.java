/*
 * Stand-in for the Facebook SDK's install notice, an ad service that is not rebuilt here: it logs
 * and records each app id it is sent, in PUBLISHED.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    public static final List<String> PUBLISHED = new ArrayList<String>();

    /** Publishes the install of the app with this Facebook app id. */
    public static synchronized void publishInstallAsync(Context context, String applicationId) {
        // Records repeats; the SDK publishes once, in the background.
        Log.i("Facebook", "publish install " + applicationId + " " + context.getPackageName());
        PUBLISHED.add(applicationId);
    }
}
