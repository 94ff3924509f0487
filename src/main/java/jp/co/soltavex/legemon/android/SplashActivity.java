/*
 * Shows the loading image GameUtils chooses, starts ImageCashService, and after SPLASH_MILLIS
 * opens MainActivity and finishes itself.
 */
package jp.co.soltavex.legemon.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import jp.co.soltavex.legemon.billing.GameUtils;

public class SplashActivity extends Activity {

	/** How long the loading image stays before the main screen opens. */
	private static final long SPLASH_MILLIS = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		GameUtils.setLoadingImage(this, (ImageView) findViewById(R.id.loading_image));
		startService(new Intent(this, ImageCashService.class));
		// Posted to the main looper, so the switch runs on the UI thread, and under Robolectric
		// only once the looper is run past one second.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}, SPLASH_MILLIS);
	}
}
