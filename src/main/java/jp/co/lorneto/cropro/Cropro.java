/*
 * Static entry points that forward each call unchanged to the shared CroProSdk instance;
 * trackInstall reports its outcome back through ResultCallback.
 */
package jp.co.lorneto.cropro;

import android.content.Context;

public class Cropro {

	public static void initialize(Context context) {
		CroProSdk.getInstance().sendPendingEvents(context);
	}

	public static void setUserId(Context context, String userId) {
		CroProSdk.getInstance().sendConfig(context, userId);
	}

	public static void sendPurchase(double itemPrice, String currency) {
		CroProSdk.getInstance().sendPurchase(itemPrice, currency);
	}
	
	public static void trackInstall(Context context,String click_path,String params,Boolean showDialog,
			ResultCallback callback) {
		CroProSdk.getInstance().sendShare(context, click_path, params,showDialog,callback);
	}
	
	/**
	 * Passed by trackInstall to sendShare, which reports back with an integer status and a
	 * message.
	 */
	public interface ResultCallback {
		
		public void onResult(int status, String message);
		
	}

}
