/*
 * Immutable snapshot of the device's advertising ID, its ad-tracking permission, a random UUID and
 * a creation time in seconds. The factory either reads these from Google Play services or rebuilds
 * them from the JSON that toJson produces, so an identity can be stored as a string and restored.
 * buildRequestBody hands all four fields to SignatureBuilder.
 */
package jp.co.lorneto.cropro.tracking;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AdIdentity {

	private final String adid;

	private final boolean tracking;

	private final String uuid;

	private final long createdAt;


	private AdIdentity(String adid , boolean tracking ,String uuid, long createdAt) {
		this.adid = adid;
		this.tracking = tracking;
		this.uuid = uuid;
		this.createdAt = createdAt;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof AdIdentity) {
			AdIdentity t = AdIdentity.class.cast(o);

			// Equal only if all four fields match and adid and uuid are non-null; an identity with
			// a null adid or uuid is not equal even to itself.
			return (adid != null && adid.equals(t.adid))
					&& (uuid != null && uuid.equals(t.uuid))
					&& tracking == t.tracking
					&& createdAt == t.createdAt;
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// The hash comes from the fields joined as text, e.g. true, "abc", "u1", 100 hash as
		// "trueabcu1100".
		return new StringBuffer().append(this.tracking).append(this.adid).append(this.uuid)
				.append(this.createdAt).toString().hashCode();
	}

	public String getAdid() {
		return this.adid;
	}
	
	public boolean isTracking() {
		return this.tracking;
	}

	public String toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("adid", this.adid);
			json.put("tracking", this.tracking);
			json.put("uuid", this.uuid);
			json.put("created_at", this.createdAt);
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	public String buildRequestBody(String consumerKey) {
		return SignatureBuilder.build(consumerKey, this.adid, this.tracking, this.uuid, this.createdAt);
	}

	public boolean isValid() {
		return true;
	}

	public static class AdIdentityFactory {

		public static AdIdentity fromDevice(Context context) {
			try {
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

				String adid = info.getId();
				// Stored as the opposite of the limit-ad-tracking flag, so true means tracking is
				// allowed.
				boolean isTrackingEnabled = !info.isLimitAdTrackingEnabled();
				String gen = UUID.randomUUID().toString();
				// Whole seconds, truncated, e.g. 1,234,567 ms becomes 1,234.
				long apiTime = System.currentTimeMillis() / 1000L;

				return new AdIdentity(adid, isTrackingEnabled, gen, apiTime);
			} catch (Exception e) {
			}

			// Any exception from the advertising ID lookup ends here, so callers get null and must
			// check for it.
			return null;
		}

		public static AdIdentity fromJson(String json) {
			if (json == null) {
				return null;
			}

			try {
				JSONObject o = new JSONObject(json);

				// getString, getBoolean and getLong throw when a key is missing, so incomplete
				// JSON yields null rather than a partial identity.
				String adid = o.getString("adid");
				boolean tracking = o.getBoolean("tracking");
				String uuid = o.getString("uuid");
				long createdAt = o.getLong("created_at");

				if (adid != null && uuid != null) {
					return new AdIdentity(adid, tracking, uuid, createdAt);
				}
			} catch (JSONException e) {
			}

			return null;
		}

	}

}
