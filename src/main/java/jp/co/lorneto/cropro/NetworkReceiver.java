/*
 * Forwards connectivity-change broadcasts to a listener, but only when CryptoUtils reports the
 * network available, so a change to offline calls nothing. INTENT_FILTER matches just those
 * broadcasts, and the receiver holds no state beyond its listener.
 */
package jp.co.lorneto.cropro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import jp.co.lorneto.cropro.util.CryptoUtils;

/**
 * Tells its listener when the network is back.
 */
public class NetworkReceiver extends BroadcastReceiver {

	public static final IntentFilter INTENT_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	private final Listener listener;

	public NetworkReceiver(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (CryptoUtils.isNetworkAvailable(context)) {
			listener.onConnected();
		}
	}

	public interface Listener {
		void onConnected();
	}
}
