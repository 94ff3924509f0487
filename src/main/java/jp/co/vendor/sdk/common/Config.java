/*
 * Constants only. FILE_PATHS is filled in the static initializer, which runs before any code can
 * read the field, so campId and userId always map to a file name, while any other name gets null
 * from the map.
 */
package jp.co.vendor.sdk.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Settings shared by the campaign SDK.
 */
public final class Config {
    /** Locale and time zone of the timestamps in generated ids. */
    public static final Locale LOCALE = Locale.JAPAN;
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");

    /** User-Agent of the SDK's HTTP requests. */
    public static final String USER_AGENT = "CampSDK/1.0 (Android)";

    /** Data name to file name: campId is shipped in the assets, userId is kept in the files dir. */
    public static final Map<String, String> FILE_PATHS = new HashMap<String, String>();

    static {
        FILE_PATHS.put("campId", "camp_id.txt");
        FILE_PATHS.put("userId", "user_id.txt");
    }
}
