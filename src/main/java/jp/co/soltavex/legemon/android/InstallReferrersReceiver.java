/*
 * Hands an incoming install referrer broadcast to the ReferrerReceiver of the appanalyzerseed
 * library. On API levels above GINGERBREAD it first turns on StrictMode logging for the receiving
 * thread.
 */
package jp.co.soltavex.legemon.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.appanalyzerseed.ReferrerReceiver;

public class InstallReferrersReceiver extends BroadcastReceiver {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The test is strictly greater, so API 9 itself skips StrictMode. A thread policy stays
		// set on this thread after onReceive returns.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			enableStrictMode();
		}
		try {
			ReferrerReceiver mRef = new ReferrerReceiver();
			mRef.onReceive(context, intent);
		} catch (Exception e) {
			// Any failure in the delegate is logged and swallowed, so it never propagates out of
			// this receiver.
			Log.d("onReceive", ">>> appanalyzerseed error");
			e.printStackTrace();
		}
	}
}
