/*
 * Bundles a stored install ID, the advertising ID, the default time zone ID, a pid and the
 * tracking flag for a device. fromDevice gathers these from Play services, InstallIdStore and the
 * system, and fromJson restores what toJson wrote, so a snapshot can be kept as a string.
 * buildRequestBody passes the values to SignatureBuilder in the order adid, fingerprint, country,
 * pid, tracking, which differs from the field order.
 */
package jp.co.lorneto.cropro.tracking;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.lorneto.cropro.util.InstallIdStore;

public class DeviceFingerprint {

	private final String fingerprint;
	private final String adid;
	private final String country;
	private final String pid;
	private final boolean tracking;

	private DeviceFingerprint(String fingerprint, String adid, String country, String pid, boolean tracking) {
		this.fingerprint = fingerprint;
		this.adid = adid;
		this.country = country;
		this.pid = pid;
		this.tracking = tracking;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof DeviceFingerprint) {
			DeviceFingerprint t = DeviceFingerprint.class.cast(o);

			// All four strings must be non-null and equal, and the tracking flags must match. A
			// null in any string makes the object unequal to everything.
			return (fingerprint != null && fingerprint.equals(t.fingerprint)) && (adid != null && adid.equals(t.adid))
					&& (country != null && country.equals(t.country)) && (pid != null && pid.equals(t.pid))
					&& tracking == t.tracking;
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// The fields are joined as text before hashing, e.g. "f", "a", "UTC", "p", false hash as
		// "faUTCpfalse".
		return new StringBuffer().append(this.fingerprint).append(this.adid).append(this.country).append(this.pid)
				.append(this.tracking).toString().hashCode();
	}

	public String getFingerprint() {
		return this.fingerprint;
	}

	public String getAdid() {
		return this.adid;
	}

	public String getCountry() {
		return this.country;
	}

	public String toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("fingerprint", this.fingerprint);
			json.put("adid", this.adid);
			json.put("country", this.country);
			json.put("pid", this.pid);
			json.put("tracking", this.tracking);
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	public String buildRequestBody(String consumerKey) {
		return SignatureBuilder.build(consumerKey, this.adid, fingerprint, country, pid, this.tracking);
	}

	public boolean isValid() {
		return true;
	}

	public static class DeviceFingerprintFactory {

		public static DeviceFingerprint fromDevice(Context context, String pid) {
			try {
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

				String adid = info.getId();
				String fingerpint = InstallIdStore.getOrCreateInstallId(context);
				// This "country" value is the default time zone ID, such as "UTC", not a country
				// code.
				String country = TimeZone.getDefault().getID();
				// True means the user has not limited ad tracking.
				boolean isTrackingEnabled = !info.isLimitAdTrackingEnabled();

				return new DeviceFingerprint(fingerpint, adid, country, pid, isTrackingEnabled);
			} catch (Exception e) {
			}

			return null;
		}

		public static DeviceFingerprint fromJson(String json) {
			if (json == null) {
				return null;
			}

			try {
				JSONObject o = new JSONObject(json);

				String fingerprint = o.getString("fingerprint");
				String adid = o.getString("adid");
				String country = o.getString("country");
				String pid = o.getString("pid");
				boolean tracking = o.getBoolean("tracking");
				// A key missing from the JSON has already thrown and led to null. Otherwise the
				// object is rebuilt when fingerprint, country and pid are non-null.
				if (fingerprint != null && country != null && pid != null) {
					return new DeviceFingerprint(fingerprint, adid, country, pid, tracking);
				}
			} catch (JSONException e) {
			}

			return null;
		}

	}

}
