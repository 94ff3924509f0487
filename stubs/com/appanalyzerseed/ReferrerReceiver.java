/*
 * Stand-in for the analytics SDK's install-referrer receiver, an analytics service that is not
 * rebuilt here: it keeps the referrer it is handed in the shared preferences "appanalyzerseed",
 * key "referrer".
 */
package com.appanalyzerseed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.i("appanalyzerseed", "referrer " + referrer);
        context.getSharedPreferences("appanalyzerseed", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
    }
}
