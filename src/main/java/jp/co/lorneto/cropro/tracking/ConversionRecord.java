/*
 * Holds the advertising ID together with a pid and a cpn value, and serialises them to JSON or
 * passes them to SignatureBuilder for a request body. The factory fetches the advertising ID
 * itself and returns null if that lookup throws.
 */
package jp.co.lorneto.cropro.tracking;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversionRecord {

	private final String ad;
	private final String pid;
	private final String cpn;

	private ConversionRecord(String ad, String pid, String cpn) {
		this.ad = ad;
		this.pid = pid;
		this.cpn = cpn;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof ConversionRecord) {
			ConversionRecord t = ConversionRecord.class.cast(o);

			// Needs all three fields non-null and equal, so a record with any null field equals
			// nothing, itself included.
			return (ad != null && ad.equals(t.ad)) && (pid != null && pid.equals(t.pid))
					&& (cpn != null && cpn.equals(t.cpn));
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// Hash of the three fields joined as text; a null field appends "null", e.g. "x", null,
		// "c" hash as "xnullc".
		return new StringBuffer().append(this.ad).append(this.pid).append(this.cpn).toString().hashCode();
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ad", ad);
			json.put("pid", pid);
			json.put("cpn", cpn);

		} catch (JSONException e) {
			return null;
		}
		return json.toString();

	}

	public String buildRequestBody(String consumerKey) {
		return SignatureBuilder.build(consumerKey, ad, pid, cpn);
	}

	public static class ConversionRecordFactory {

		public static ConversionRecord create(Context context, String pid, String cpn) {
			try {

				String adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();

				return new ConversionRecord(adid, pid, cpn);
			} catch (Exception e) {

			}

			return null;
		}

	}

}
