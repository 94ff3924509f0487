/*
 * Gates app start on runtime permissions, checking each entry of requiredPermissions in order and
 * starting SplashActivity once every one is granted. permissionIndex is the shared cursor:
 * checkCurrentPermission reads it, advanceToNextPermission moves it forward, and it doubles as the
 * request code for both the permission dialog and the settings screen. A denial opens the app's
 * system settings page, and returning from there restarts the walk from index 0.
 */
package jp.co.soltavex.legemon.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.widget.Toast;

public class BootActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private String[] requiredPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Cursor into requiredPermissions; 0 and 1 are valid entries, and reaching 2 means both were
     * granted.
     */
    private int permissionIndex = 0;
	private void checkCurrentPermission() {
		// An out-of-range cursor only logs and returns, so nothing further is requested and the
		// activity stays as it is.
		if (permissionIndex < 0 || permissionIndex >= requiredPermissions.length) {
			Log.d("checkPermission", "error   checkPermissionIndex =" + permissionIndex);
			return;
		}

		String permission = requiredPermissions[permissionIndex];

		Log.d("checkPermission", permission + "  checkSelfPermission =" + PermissionChecker.checkSelfPermission(this, permission));
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED ) {
			// 現在の権限はすでに許可済み next
			advanceToNextPermission();
		} else {
			// True after an earlier denial, so the user is sent to settings instead of being asked
			// again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDeniedMessage();
			} else {
				Log.d("requestPermissions", permission);
				// Passing the cursor as request code lets onRequestPermissionsResult match the
				// answer to the permission that was asked.
				ActivityCompat.requestPermissions(this, new String[]{permission}, permissionIndex);
			}
		}
	}
	private void advanceToNextPermission() {
		Log.d("checkPermissionNext", "checkPermissionIndex =" + permissionIndex);
		// next
		++permissionIndex;
		if (permissionIndex < requiredPermissions.length) {
			checkCurrentPermission();
		} else {
			startSplashActivity();
		}
	}
	private void showPermissionDeniedMessage() {
		Log.d("noPermission", "checkPermissionIndex =" + permissionIndex);
		Toast.makeText(this, "このゲームを遊ぶには許可が必要です。", Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		// The cursor is the request code here as well, matched again in onActivityResult.
		startActivityForResult(intent, permissionIndex);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults) {
		Log.d("onRequestPermissionsResult", "checkPermissionIndex =" + permissionIndex);
        // Ignores any result whose code differs from the current cursor.
        if (requestCode != permissionIndex) {
            return;
        }
        // An empty result array counts as a denial and goes to the settings path.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// continue
			advanceToNextPermission();
        }
        else {
			showPermissionDeniedMessage();
        }
    }
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult", "checkPermissionIndex =" + permissionIndex);
		if (requestCode != permissionIndex) {
			return;
		}
		// Restarts from the first permission, since the settings page could have changed any of
		// them.
		permissionIndex = 0;
		checkCurrentPermission();
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreate", "checkPermissionIndex =" + permissionIndex);
		permissionIndex = 0;
		checkCurrentPermission();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("onResume", "checkPermissionIndex =" + permissionIndex);


	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("onStart", "checkPermissionIndex =" + permissionIndex);
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("onStop", "checkPermissionIndex =" + permissionIndex);
	}

	private void startSplashActivity() {
		Log.d("startSplashActivity", "");
		Intent intent = new Intent();
		intent.setClass(this, SplashActivity.class);
		startActivity(intent);
		// Finishing removes this activity from the back stack, so pressing back on the splash
		// screen does not return here.
		finish();
	}

	@Override
	protected void onUserLeaveHint() {
	super.onUserLeaveHint();
			Log.d("onUserLeaveHint", "");
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("onPause", "");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("onDestroy", "");
	}
}
