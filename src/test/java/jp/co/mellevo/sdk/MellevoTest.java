/*
 * Checks the campaign SDK utilities on the Robolectric application: storage by data name, campId
 * decoding, id generation, the JSON round trip and HTTP against ContentServer. hex turns readable
 * text into the hex input that decodeCampId takes, so each rejected case can be written as plain
 * text. reachableUrlAndMissingOne stops the server in finally even when an assertion fails.
 */
package jp.co.mellevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.mellevo.sdk.http.HttpManager;
import jp.co.mellevo.sdk.http.error.HttpIOException;
import jp.co.mellevo.sdk.storage.FileStorage;
import jp.co.mellevo.sdk.util.CampIdDecoder;
import jp.co.mellevo.sdk.util.IdGenerator;
import jp.co.mellevo.sdk.util.error.DecodeException;
import jp.co.mellevo.sdk.util.json.JsonConverter;
import jp.co.mellevo.sdk.util.json.error.JsonDecodeException;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MellevoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Two lowercase hex digits per UTF-8 byte, e.g. ab gives 6162.
     */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void filesAndAssetsByDataName() throws Exception {
        // The test begins with no userId file; the write then makes it exist, and it reads back
        // unchanged.
        assertFalse(FileStorage.existsInFiles(context, "userId"));
        FileStorage.writeFile(context, "userId", "abc123");
        assertTrue(FileStorage.existsInFiles(context, "userId"));
        assertEquals("abc123", FileStorage.readFile(context, "userId"));

        assertTrue(FileStorage.existsInAssets(context, "campId"));
        assertEquals("1", CampIdDecoder.decodeCampId(FileStorage.readAsset(context, "campId")));
        // No userId asset is shipped, so this is false although the files dir now has one.
        assertFalse(FileStorage.existsInAssets(context, "userId"));
        // A name with no file gives null from both reads rather than an exception.
        assertNull(FileStorage.readFile(context, "unknown"));
        assertNull(FileStorage.readAsset(context, "unknown"));
    }

    @Test
    public void campIdDecodesOnlyCampNApl() {
        // Rejected: a non-digit middle, another prefix, an extra trailing part, and text that is
        // not hex.
        assertThrows(DecodeException.class, () -> CampIdDecoder.decodeCampId(hex("camp_x_apl")));
        assertThrows(DecodeException.class, () -> CampIdDecoder.decodeCampId(hex("shop_7_apl")));
        assertThrows(DecodeException.class, () -> CampIdDecoder.decodeCampId(hex("camp_7_apl_2")));
        assertThrows(DecodeException.class, () -> CampIdDecoder.decodeCampId("zz"));
    }

    @Test
    public void generatedIdIsTenCharactersAndTokyoTime() throws Exception {
        // Minute precision; taking the time before and after the call lets the check pass when a
        // minute boundary falls between.
        SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm", Locale.JAPAN);
        minute.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String before = minute.format(new Date());
        String id = IdGenerator.generateId();
        String after = minute.format(new Date());
        // Ten letters or digits, then 15 to 17 digits whose first 12 are the Tokyo-time
        // yyyyMMddHHmm stamp.
        assertTrue(id, id.matches("[a-zA-Z0-9]{10}\\d{15,17}"));
        String stamp = id.substring(10, 22);
        assertTrue(id, stamp.equals(before) || stamp.equals(after));
    }

    @Test
    public void jsonRoundTripAndMalformedInput() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("campId", "7");
        // Embedded quotes check that encode escapes them and decode restores them.
        map.put("name", "spring \"sale\"");
        assertEquals(map, JsonConverter.decode(JsonConverter.encode(map)));
        // Input cut off after a key must throw JsonDecodeException.
        assertThrows(JsonDecodeException.class, () -> JsonConverter.decode("{\"campId\":"));
    }

    @Test
    public void reachableUrlAndMissingOne() throws Exception {
        ContentServer content = ContentServer.start(new File("stubs/content"));
        try {
            String found = "http://cdn.example/1e6eb/android/purchase/purchasePrice.json";
            assertTrue(HttpManager.isUrlReachable(found));
            HttpManager.accessUrl(found);
            String missing = "http://cdn.example/1e6eb/android/purchase/none.json";
            // A missing file is unreachable, and accessUrl on it throws HttpIOException.
            assertFalse(HttpManager.isUrlReachable(missing));
            assertThrows(HttpIOException.class, () -> HttpManager.accessUrl(missing));
        } finally {
            content.stop();
        }
    }
}
