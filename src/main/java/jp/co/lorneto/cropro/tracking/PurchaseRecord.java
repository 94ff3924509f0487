/*
 * Pairs a purchase amount and currency with the stored install ID. The factory fills in the ID
 * from InstallIdStore and returns null if that throws. toJson and buildRequestBody expose the same
 * three fields.
 */
package jp.co.lorneto.cropro.tracking;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.lorneto.cropro.util.InstallIdStore;

public class PurchaseRecord {

	private final String fingerprint;
	/**
	 * Boxed, so it may be null. equals treats two null amounts as equal, while a null fingerprint
	 * or currency never matches.
	 */
	private final Double purchase;
	private final String currency;

	private PurchaseRecord(String fingerprint, Double purchase, String currency) {
		this.fingerprint = fingerprint;
		this.purchase = purchase;
		this.currency = currency;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof PurchaseRecord) {
			PurchaseRecord t = PurchaseRecord.class.cast(o);

			return (fingerprint != null && fingerprint.equals(t.fingerprint))
					&& (purchase == null ? t.purchase == null : purchase.equals(t.purchase))
					&& (currency != null && currency.equals(t.currency));
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		return new StringBuffer().append(this.fingerprint).append(this.purchase).append(this.currency).toString()
				.hashCode();
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("fingerprint", fingerprint);
			// JSONObject.put with a null value removes the key, so a null amount leaves no
			// "purchase" entry in the JSON.
			json.put("purchase", purchase);
			json.put("currency", currency);
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	public String buildRequestBody(String consumerKey) {
		return SignatureBuilder.build(consumerKey, fingerprint, purchase, currency);
	}

	public static class PurchaseRecordFactory {

		public static PurchaseRecord create(Context context, Double purchase, String currency) {
			try {
				String fingerprint = InstallIdStore.getOrCreateInstallId(context);

				return new PurchaseRecord(fingerprint, purchase, currency);
			} catch (Exception e) {
			}

			return null;
		}

	}

}
