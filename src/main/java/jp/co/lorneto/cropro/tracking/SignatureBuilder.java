/*
 * One static method turns a consumer key and any number of values into a single body; with no
 * values it is just the consumer_key pair.
 */
package jp.co.lorneto.cropro.tracking;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the form-urlencoded body that is posted and signed:
 * consumer_key=KEY&amp;data=VALUE1&amp;data=VALUE2..., the values in the record's field order, a
 * null value as an empty one.
 */
public class SignatureBuilder {

	public static String build(String consumerKey, Object... values) {
		StringBuilder body = new StringBuilder("consumer_key=").append(encode(consumerKey));
		for (Object value : values) {
			body.append("&data=").append(encode(value));
		}
		return body.toString();
	}

	private static String encode(Object value) {
		try {
			// Form encoding makes a space + and an & %26, so a value can never split into another
			// pair.
			return value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
