/*
 * Tests MovieCardActivity, which is given a file name in the FILENAME extra, downloads it into the
 * info/mi storage folder when it is missing, changed on the server or empty, plays it in a loop,
 * and closes on a touch. open() starts the screen the way the game does and waits until it either
 * plays or finishes; playing() reads the shadow video view and gives the path being played. The
 * served count of the content server shows whether a movie file was fetched.
 */
package jp.co.soltavex.legemon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import jp.co.soltavex.legemon.billing.GameUtils;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MovieCardActivityTest {
    @Rule
    public ServedContent content = new ServedContent();

    /** Opens the screen as the game does and runs it until it plays or closes. */
    private MovieCardActivity open(String fileName) throws Exception {
        Intent intent = new Intent(AppHost.app(), MovieCardActivity.class).putExtra("FILENAME", fileName);
        MovieCardActivity activity = Robolectric.buildActivity(MovieCardActivity.class, intent).setup().get();
        // setup() returns before the screen has decided, so the test polls until one of the two
        // outcomes is reached.
        AppHost.waitFor(() -> activity.isFinishing() || playing(activity) != null);
        return activity;
    }

    private static String playing(MovieCardActivity activity) {
        VideoView video = activity.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        // Gives null unless the video is in the START state, so a video that was loaded but never
        // started counts as not playing.
        return shadow.getCurrentVideoState() == ShadowVideoView.START ? shadow.getVideoPath() : null;
    }

    private static String moviePath(String name) {
        return GameUtils.getExternalStorageDir() + "/download/legend-jp/info/mi/" + name;
    }

    @Test
    public void missingMovieIsDownloadedAndPlaysThenPlaysAgainWithoutDownload() throws Exception {
        MovieCardActivity activity = open("card_0001.mp4");
        assertEquals(moviePath("card_0001.mp4"), playing(activity));
        byte[] movie = Files.readAllBytes(new File(content.files, "download/card_movie/card_0001.mp4").toPath());
        assertEquals(GameUtils.md5Hex(movie), GameUtils.md5Hex(GameUtils.readFileBytes(moviePath("card_0001.mp4"))));
        // One file is served for the first open and none for the second, because the stored copy
        // already matches.
        assertEquals(1, content.server.served.size());

        assertEquals(moviePath("card_0001.mp4"), playing(open("card_0001.mp4")));
        assertEquals(1, content.server.served.size());
    }

    @Test
    public void movieChangedOnTheServerOrLeftEmptyIsDownloadedAgain() throws Exception {
        open("card_0002.mp4");
        // The server's copy becomes 3 bytes long, so the next open must fetch it again (2 served)
        // and store the new 3-byte file.
        Files.write(new File(content.files, "download/card_movie/card_0002.mp4").toPath(), new byte[] {7, 7, 7});
        assertEquals(moviePath("card_0002.mp4"), playing(open("card_0002.mp4")));
        assertEquals(2, content.server.served.size());
        assertEquals(3, new File(moviePath("card_0002.mp4")).length());

        // An empty local file counts as missing, so the movie is fetched again and is once more 3
        // bytes long.
        Files.write(new File(moviePath("card_0002.mp4")).toPath(), new byte[0]);
        assertEquals(moviePath("card_0002.mp4"), playing(open("card_0002.mp4")));
        assertEquals(3, new File(moviePath("card_0002.mp4")).length());
    }

    @Test
    public void nameTheListLacksOrThatLeavesTheFolderClosesTheScreen() throws Exception {
        // Neither a name absent from the list nor a path that climbs out of the folder is fetched;
        // both close the screen and create no file.
        assertTrue(open("card_9999.mp4").isFinishing());
        assertTrue(open("../x").isFinishing());
        assertEquals(0, content.server.served.size());
        assertFalse(new File(moviePath("card_9999.mp4")).exists());
    }

    @Test
    public void serverDownOrFailingClosesWithToast() throws Exception {
        content.server.stop();
        assertTrue(open("card_0001.mp4").isFinishing());
        // A stopped server makes the screen close with this toast text.
        assertEquals("Unable to connect to server.", ShadowToast.getTextOfLatestToast());

        // A redirect with no Location fails the list request with an exception that has no message.
        HttpsServer failing = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        // Uses the same TLS setup as the content server, so the connection succeeds and only the
        // reply itself fails.
        failing.setHttpsConfigurator(new HttpsConfigurator(ContentServer.tls()));
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        failing.start();
        // Clears the toast from the first case, so the next assertion can only pass on a toast
        // from this open.
        ShadowToast.reset();
        try {
            assertTrue(open("card_0001.mp4").isFinishing());
            assertEquals("Unable to connect to server.", ShadowToast.getTextOfLatestToast());
        } finally {
            failing.stop(0);
        }
        content.restart();
    }

    @Test
    public void touchEndsWithResult999AndTheMovieLoops() throws Exception {
        MovieCardActivity activity = open("card_0001.mp4");
        VideoView video = activity.findViewById(R.id.video_view);
        video.seekTo(500);
        // Calling the completion listener after a seek to 500 must rewind to 0 and start playing
        // again, which is how the movie loops.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(0, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the video ends the screen with result code 999.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(999, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
