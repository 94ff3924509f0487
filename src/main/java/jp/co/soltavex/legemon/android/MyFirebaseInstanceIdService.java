/*
 * Logs the instance ID token after the base class has handled each token refresh.
 */
package jp.co.soltavex.legemon.android;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		Log.d("FCM", ">>> onTokenRefresh: " + FirebaseInstanceId.getInstance().getToken());
	}
}
