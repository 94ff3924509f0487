/*
 * Robolectric tests of the static helpers in GameUtils: sending conversions and the install
 * notice, fetching purchase prices from the served content, building game URLs and hosts, mapping
 * audio action names to file names, parsing server replies, clearing app data, formatting dates,
 * and LegemonException. Most cases call one helper and check the result with worked values; the
 * sending cases wait on the lists that CaSpConnect.SENT and Settings.PUBLISHED record.
 */
package jp.co.soltavex.legemon.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.facebook.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.casp.sdk.connect.CaSpConnect;
import jp.co.soltavex.legemon.android.AppHost;
import jp.co.soltavex.legemon.android.ErrorInfo;
import jp.co.soltavex.legemon.android.Pair;
import jp.co.soltavex.legemon.android.ServedContent;
import jp.co.soltavex.legemon.android.TerminalInfo;
import jp.co.soltavex.legemon.android.dao.UserDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = AppHost.app();

    @Test
    public void registrationAndTutorialUrlsSendTheirConversionWithTheUserId() throws Exception {
        ContentValues values = new ContentValues();
        values.put("info_1", "user-7");
        new UserDao().insertUuid(context, values);
        // SENT is static, so it is cleared first to make the counts below start at zero.
        CaSpConnect.SENT.clear();

        GameUtils.sendCaSpConnectIfTargetUrl(context, "http://api.example/game/regist/complete?step=1");
        AppHost.waitFor(() -> CaSpConnect.SENT.size() == 1);
        // The mypage URL must send nothing, so only the tutorial URL may bring the count to 2.
        GameUtils.sendCaSpConnectIfTargetUrl(context, "http://api.example/game/mypage");
        GameUtils.sendCaSpConnectIfTargetUrl(context, "http://api.example/game/tutorial/complete");
        AppHost.waitFor(() -> CaSpConnect.SENT.size() == 2);
        // The short sleep gives a stray third send time to appear before the exact count is
        // checked.
        Thread.sleep(200);

        assertEquals(2, CaSpConnect.SENT.size());
        Map<String, String> registration = CaSpConnect.SENT.get(0);
        // The registration URL sends convId 1201 with the stored user id as ex1; the tutorial URL
        // sends 1202.
        assertEquals("1201", registration.get("convId"));
        assertEquals("user-7", registration.get("ex1"));
        assertEquals("1202", CaSpConnect.SENT.get(1).get("convId"));
    }

    @Test
    public void facebookInstallNoticeCarriesTheAppId() throws Exception {
        GameUtils.sendFacebookPublishInstall(context);
        AppHost.waitFor(() -> Settings.PUBLISHED.contains("100000000000001"));
        assertTrue(Settings.PUBLISHED.contains("100000000000001"));
    }

    @Test
    public void purchasePricesComeAsPairsAndAServerErrorGivesNull() throws Throwable {
        // The rule is driven by hand because only this test needs the server, and the finally
        // block makes sure after() runs.
        ServedContent content = new ServedContent();
        content.before();
        try {
            ArrayList<Pair> prices = GameUtils.fetchPurchasePrices();
            assertEquals(3, prices.size());
            assertEquals("jp.co.soltavex.legemon.stone_5", prices.get(0).first);
            assertEquals("120", prices.get(0).second);

            // With the price list gone, the server answers with an error and the fetch gives null,
            // not an empty list.
            assertTrue(new File(content.files, "1e6eb/android/purchase/purchasePrice.json").delete());
            assertNull(GameUtils.fetchPurchasePrices());
        } finally {
            content.after();
        }
    }

    @Test
    public void gameUrlsAndHosts() {
        // The default locale supplies the final "ja" path segment.
        Locale.setDefault(Locale.JAPAN);
        // Environment 2 gives the api.example host, and 3 gives the api-pt.example host for the
        // purchase URL.
        assertEquals("http://api.example/game/userid/top/u1/1.0/k9/ja", GameUtils.getUrl("u1", "k9", "d", "1.0", 2, context));
        assertEquals("http://api-pt.example/game/kakin/complete/u1/1.0/k9/ja",
                GameUtils.getPurchaseEndUrl("u1", "k9", "d", "1.0", 3, "stone_5"));
        assertEquals("api-stage.example", GameUtils.getServerHost(1));
        // Environment 1 maps to api-stage.example; an unlisted value such as 99 gives api.example.
        assertEquals("api.example", GameUtils.getServerHost(99));
    }

    @Test
    public void audioActionsAndFileNames() {
        // The parts after the action name are joined with "_", so "playSE/button/1" gives
        // "button_1" and "playBGMInDocuments/music_006/-1" keeps only "music_006";
        // gameAudienceData joins its parts with nothing, and an action without parts gives null.
        assertEquals("button_1", GameUtils.parseAudioAction("action:playSE/button/1"));
        assertEquals("music_006", GameUtils.parseAudioAction("action:playBGMInDocuments/music_006/-1"));
        assertEquals("se_a_b", GameUtils.parseAudioAction("action:playSEInDocuments/se_a/b"));
        assertEquals("12", GameUtils.parseAudioAction("action:gameAudienceData/1/2"));
        assertEquals("card_1", GameUtils.parseAudioAction("action:playCardMovie/card/1"));
        assertNull(GameUtils.parseAudioAction("action:vibrate"));

        // "theme" maps to "music_006", a name without "/" passes through as it is, and slashes
        // otherwise become underscores.
        assertEquals("music_006", GameUtils.toBgmFileName("theme"));
        assertEquals("jingle_youwin", GameUtils.toBgmFileName("jingle_youwin"));
        assertEquals("bgm_event_1", GameUtils.toBgmFileName("bgm/event/1"));
        assertEquals("button_1", GameUtils.toSeFileName("button/1"));
        // Effect numbers are remapped, 3000 to 1300 and 5100 to 5000, and only the mapped name
        // counts as a known file.
        assertEquals("effect_1300", GameUtils.toSeFileName("effect/3000"));
        assertEquals("effect_5000", GameUtils.toSeFileName("effect/5100"));
        assertTrue(GameUtils.isKnownAudioFile("effect_1300"));
        assertFalse(GameUtils.isKnownAudioFile("effect_3000"));
    }

    @Test
    public void responseParsing() {
        ArrayList<TerminalInfo> terminals = GameUtils.parseTerminalList("[{\"device\":\"d1\",\"model\":\"m1\"},{\"device\":\"d2\",\"model\":\"m2\"}]");
        assertEquals(2, terminals.size());
        assertEquals("m2", terminals.get(1).model);
        // Text that is not JSON gives an empty list, while an empty string gives null.
        assertTrue(GameUtils.parseTerminalList("not json").isEmpty());
        assertNull(GameUtils.parseTerminalList(""));

        assertEquals("ok", GameUtils.getCheckResult("{\"check\":\"ok\"}"));
        // A reply without "check", or a null reply, gives null.
        assertNull(GameUtils.getCheckResult("{\"result\":1}"));
        assertNull(GameUtils.getCheckResult(null));
    }

    @Test
    public void clearAppDataKeepsOnlyLib() throws Exception {
        // Builds data/files with a nested save, data/lib and a file in data; clearAppData is
        // handed the files folder and must clear its parent except lib.
        File data = folder.newFolder("data");
        File files = new File(data, "files");
        assertTrue(new File(files, "saves").mkdirs());
        assertTrue(new File(files, "saves/slot1").createNewFile());
        assertTrue(new File(data, "lib").mkdir());
        assertTrue(new File(data, "shared_prefs.xml").createNewFile());
        GameUtils.clearAppData(files);
        assertArrayEquals(new String[] {"lib"}, data.list());
    }

    @Test
    public void dateSerialAndException() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is pinned to UTC so the formatted time does not depend on the machine running
        // the test, and the finally block restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("2026.12.15.09.05.03", GameUtils.formatDate(1797325503000L));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertNotNull(GameUtils.getOsBuildSerial());

        // The code passed to LegemonException comes back as the code of getError(), and no cause
        // is set.
        LegemonException e = new LegemonException(6, "purchase failed");
        assertEquals("purchase failed", e.getMessage());
        ErrorInfo error = e.getError();
        assertEquals(6, error.code);
        assertNull(e.getCause());
    }
}
