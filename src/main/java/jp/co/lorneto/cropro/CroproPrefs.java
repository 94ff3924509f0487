/*
 * Process-wide wrapper over one private SharedPreferences file. Reads made before init return the
 * caller's default, while writes rely on init having set prefs.
 */
package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference
 */
public class CroproPrefs {

	private static SharedPreferences prefs = null;

	public static void init(Context c) {
		// Only the first context is used; later calls keep the existing instance.
		if (prefs == null) {
			prefs = c.getSharedPreferences("cropro_prefs", Context.MODE_PRIVATE);
		}
	}

	public static void remove(String name) {
		// commit writes synchronously before returning.
		prefs.edit().remove(name).commit();
	}

	public static void putLong(String name, long value) {
		prefs.edit().putLong(name, value).commit();
	}

	public static void putString(String name, String value) {
		prefs.edit().putString(name, value).commit();
	}

	public static long getLong(String name, long defValue) {

		if (null == prefs) {
			return defValue;
		}

		return prefs.getLong(name, defValue);
	}

	public static String getString(String name, String defValue) {
		if (null == prefs) {
			return defValue;
		}

		return prefs.getString(name, defValue);
	}

}
