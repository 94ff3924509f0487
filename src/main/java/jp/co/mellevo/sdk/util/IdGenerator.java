/*
 * Builds IDs from ten random letters or digits followed by the current time, formatted with
 * Config.LOCALE and Config.TIME_ZONE.
 */
package jp.co.mellevo.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import jp.co.vendor.sdk.common.Config;

/**
 * IDを生成するユーティリティークラス
 */
public class IdGenerator {
	/**
	 * IDに使用する文字領域
	 */
	private static final char[] CHARS = new char[62];

	static {
		// Fills indices 0–25 with a–z, 26–35 with 0–9 and 36–61 with A–Z, exactly the 62 slots.
		int i = 0;
		for (char ch = 'a'; ch <= 'z'; ch++, i++) {
			CHARS[i] = ch;
		}
		for (char ch = '0'; ch <= '9'; ch++, i++) {
			CHARS[i] = ch;
		}
		for (char ch = 'A'; ch <= 'Z'; ch++, i++) {
			CHARS[i] = ch;
		}
	}

	/**
	 * 10文字のランダム文字列と現在日時から新しいIDを生成
	 * 
	 * @return 生成されたID
	 */
	public static String generateId() {
		Date date = new Date();
		// The single S prints milliseconds without padding, so 7 ms prints "7" and the whole ID is
		// 25 to 27 characters long.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMddHHmmssS",
				Config.LOCALE);
		dayFormat.setTimeZone(Config.TIME_ZONE);
		String id = dayFormat.format(date);
		id = randomString(10) + id;
		return id;
	}

	/**
	 * 指定した文字長のランダムな文字列を生成
	 * 
	 * @param len
	 *            生成する文字列の長さ
	 * @return 生成した文字列
	 */
	private static String randomString(int len) {
		Random rand = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			int next = rand.nextInt(CHARS.length);
			sb.append(CHARS[next]);
		}
		return sb.toString();
	}
}
