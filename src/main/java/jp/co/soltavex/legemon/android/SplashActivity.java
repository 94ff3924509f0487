package jp.co.soltavex.legemon.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import jp.co.soltavex.legemon.billing.GameUtils;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		GameUtils.setLoadingImage(this, (ImageView) findViewById(R.id.loading_image));
		startService(new Intent(this, ImageCashService.class));
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
