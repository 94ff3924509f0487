/*
 * Builds API settings from the app's manifest meta-data: a consumer key, a consumer secret, and a
 * base URL made from the host plus a path. Reading the meta-data also sets two static values, the
 * host and logEnabled. These outlive the instance and affect every later config and every buildUrl
 * call.
 */
package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.co.lorneto.cropro.util.Logger;

public class CroproConfig {

	/**
	 * Static, so once loadConfig switches it to the staging host it stays switched for every
	 * config built afterwards in the process, including buildUrl on instances created earlier.
	 */
	private static String apiHost = "api.cropro.jp";
	public static boolean logEnabled = false;

	private final String consumerKey;

	private final String consumerSecret;

	private final String baseUrl;

	private CroproConfig(String consumerKey, String consumerSecret, String apiHost, String apiPath) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.baseUrl = "https://" + apiHost + apiPath;
	}

	public String getConsumerSecret() {
		return this.consumerSecret;
	}

	public String getConsumerKey() {
		return this.consumerKey;
	}

	public String getBaseUrl() {
		return this.baseUrl;
	}

	/**
	 * Uses the current static host rather than the one captured in baseUrl, so the two can differ
	 * if a later load changed the host.
	 */
	public String buildUrl(String urlPath) {
		return "https://" + apiHost + urlPath;
	}

	public static CroproConfig create(Context context, String apiPath) {

		return loadConfig(context, apiPath);

	}

	private static CroproConfig loadConfig(Context context, String apiPath) {

		ApplicationInfo info = null;

		try {
			// If the package lookup fails, info stays null, every meta-data branch below is
			// skipped, and the placeholder config is returned.
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ne) {

		}

		if (info != null && info.metaData != null && info.metaData.containsKey("jp.cropro.consumer.debug")) {
			Boolean debug = Boolean.valueOf(info.metaData.getBoolean("jp.cropro.consumer.debug"));
			if (debug) {
				apiHost = "stg-api-01.cropro.jp";
			}
		}
		if (info != null && info.metaData != null && info.metaData.containsKey("jp.cropro.consumer.log")) {
			Boolean log = Boolean.valueOf(info.metaData.getBoolean("jp.cropro.consumer.log"));
			if (log) {
				logEnabled = true;
			}
		}

		if (info != null && info.metaData != null && info.metaData.containsKey("jp.cropro.consumer.secret")
				&& (info.metaData.containsKey("jp.cropro.consumer.key") || info.metaData
						.containsKey("jp.cropro.app.id"))) {

			// The key is read as an int, and "jp.cropro.consumer.key" wins when both keys exist,
			// e.g. 42 becomes "42". Bundle.getInt gives 0 when the stored value is not an int.
			String key;
			if (info.metaData.containsKey("jp.cropro.consumer.key")) {
				key = String.valueOf(info.metaData.getInt("jp.cropro.consumer.key"));
			} else {
				key = Integer.toString(info.metaData.getInt("jp.cropro.app.id"));
			}

			String secret = info.metaData.getString("jp.cropro.consumer.secret");

			return new CroproConfig(key, secret, apiHost, apiPath);
		} else {
			Logger.logWarning("meta-data is not defined");
			// A missing secret, or a missing key and app id, gives "not set" for both values
			// instead of failing, so callers always receive an instance.
			return new CroproConfig("not set", "not set", apiHost, apiPath);
		}
	}

}
