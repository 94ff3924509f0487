/*
 * Calls the campaign SDK utilities in turn on the Robolectric application and prints each call
 * with its result. A generated id is written as the userId file, so the two existence checks
 * bracket the write and readFile returns the same id. The campId asset is read and decoded, and a
 * hex text built in place is decoded beside it. Both values then go through JsonConverter and
 * back, and the HTTP helpers run while ContentServer serves stubs/content, stopped in finally.
 */
package jp.co.mellevo.sdk;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.mellevo.sdk.http.HttpManager;
import jp.co.mellevo.sdk.storage.FileStorage;
import jp.co.mellevo.sdk.util.CampIdDecoder;
import jp.co.mellevo.sdk.util.IdGenerator;
import jp.co.mellevo.sdk.util.json.JsonConverter;
import standin.ContentServer;

/**
 * A caller of the campaign SDK utilities; prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class MellevoExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String userId = IdGenerator.generateId();
        show("IdGenerator.generateId", userId);
        show("existsInFiles(userId) before writing", FileStorage.existsInFiles(context, "userId"));
        FileStorage.writeFile(context, "userId", userId);
        show("existsInFiles(userId) after writing", FileStorage.existsInFiles(context, "userId"));
        show("readFile(userId)", FileStorage.readFile(context, "userId"));
        show("existsInAssets(campId)", FileStorage.existsInAssets(context, "campId"));
        String campId = FileStorage.readAsset(context, "campId");
        show("readAsset(campId)", campId);
        show("decodeCampId(asset)", CampIdDecoder.decodeCampId(campId));
        StringBuilder made = new StringBuilder();
        // Two lowercase hex digits per UTF-8 byte, so the c of camp gives 63; decodeCampId takes
        // hex text.
        for (byte b : "camp_42_apl".getBytes(StandardCharsets.UTF_8)) {
            made.append(String.format("%02x", b));
        }
        show("decodeCampId(" + made + ")", CampIdDecoder.decodeCampId(made.toString()));
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("campId", campId);
        map.put("userId", userId);
        String json = JsonConverter.encode(map);
        show("JsonConverter.encode", json);
        show("JsonConverter.decode", JsonConverter.decode(json));
        ContentServer content = ContentServer.start(new File("stubs/content"));
        try {
            String url = "http://cdn.example/1e6eb/android/purchase/purchasePrice.json";
            show("isUrlReachable(" + url + ")", HttpManager.isUrlReachable(url));
            // Returns nothing: reaching the next line means no HttpIOException was thrown.
            HttpManager.accessUrl(url);
            show("accessUrl(" + url + ")", "OK");
        } finally {
            content.stop();
        }
    }

    /**
     * String concatenation prints a null result as null.
     */
    private static void show(String call, Object result) {
        System.out.println("=== " + call + " -> " + result);
    }
}
