package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference
 */
public class CroproPrefs {

	/**
	 * Set once by init. The put and remove methods need init first, while the getters return the
	 * given default without it.
	 */
	private static SharedPreferences prefs = null;

	public static void init(Context c) {
		if (prefs == null) {
			prefs = c.getSharedPreferences("cropro_prefs", Context.MODE_PRIVATE);
		}
	}

	/**
	 * commit() writes synchronously, so the caller waits until the write finishes.
	 */
	public static void remove2(String name) {
		prefs.edit().remove(name).commit();
	}

	public static void putLong2(String name, long cnt) {
		prefs.edit().putLong(name, cnt).commit();
	}

	public static void putString2(String name, String token) {
		prefs.edit().putString(name, token).commit();
	}

	public static long getLong(String name, long nDef) {

		if (null == prefs) {
			return nDef;
		}

		return prefs.getLong(name, nDef);
	}

	public static String getString(String name, String tokyn) {
		if (null == prefs) {
			return tokyn;
		}

		return prefs.getString(name, tokyn);
	}

}
