/*
 * Binds DownloadService for the activity's life and starts its download as soon as the binding
 * connects; onDestroy unbinds.
 */
package jp.co.soltavex.legemon.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import jp.co.soltavex.legemon.billing.GameUtils;

public class MainActivity extends Activity {

	/** Set by DownloadService once every resource list has been synced. */
	public static boolean serviceComplete = false;

	/**
	 * Kept in one field because unbindService must get the same ServiceConnection that bindService
	 * got; the binder is cast to DownloadService.LocalBinder, so only an in-process bind works.
	 */
	private final ServiceConnection downloadConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			((DownloadService.LocalBinder) binder).getService().startDownload(MainActivity.this, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Where DownloadService posts its download statistics.
	 */
	public static String buildRegistDownloadUrl() {
		// The host is looked up for the default server id and placed between the http scheme and
		// the /game/download/regist path.
		return "http://" + GameUtils.getServerHost(GameUtils.getDefaultServerId()) + "/game/download/regist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, DownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(downloadConnection);
		super.onDestroy();
	}
}
