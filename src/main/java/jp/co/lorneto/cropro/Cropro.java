package jp.co.lorneto.cropro;

import android.content.Context;

/**
 * Static entry points that forward to the CroProSdk singleton.
 */
public class Cropro {

	public static void initialize(Context context) {
		CroProSdk.getInstance().sendPendingEvents(context);
	}

	/**
	 * The string goes to sendConfig as the user id.
	 */
	public static void setUserId(Context context, String string) {
		CroProSdk.getInstance().sendConfig(context, string);
	}

	public static void sendPurchase(double itemPrice, String currency) {
		CroProSdk.getInstance().sendPurchase(itemPrice, currency);
	}
	
	public static void trackInstall(Context context,String click_path,String params,Boolean disabled,
			ResultCallback callback) {
		CroProSdk.getInstance().sendShare(context, click_path, params,disabled,callback);
	}
	
	public interface ResultCallback {
		
		public void onResult(int status, String message);
		
	}

}
