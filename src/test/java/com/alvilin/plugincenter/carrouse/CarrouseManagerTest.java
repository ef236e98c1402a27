/*
 * Drives CarrouseManager the way a player does: getPlayUrl with a channel address, then an HTTP
 * fetch of the returned loopback URL to read the playlist. StandInServer serves the channel guides
 * and programme playlists from a temporary folder. The helpers write those files: playlist writes
 * 10-second segments named <name><i>, item places an EPG item around the current time, and guide
 * writes channel 7's guide. idle moves Robolectric's clock on the ts_thread looper so its
 * refreshes run, and segments reduces a playlist to segment names for comparison. setUp drops the
 * singletons and zeroes Utils' non-final long fields; tearDown releases the manager and stops the
 * server.
 */
package com.alvilin.plugincenter.carrouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvilin.plugincenter.carrouse.proxy.ProxyServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/**
 * The jobs, through CarrouseManager as a player uses it, against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrouseManagerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private HttpServer mStandIn;
    private CarrouseManager mManager;

    @Before
    public void setUp() throws Exception {
        // StandInServer answers /v1/channels/<id> from channels/ and the programme playlists from
        // vod/.
        new File(mFolder.getRoot(), "channels").mkdir();
        new File(mFolder.getRoot(), "vod").mkdir();
        mStandIn = StandInServer.start(mFolder.getRoot());
        // each test plays as a new process would: the singletons of the one before are dropped
        for (Class<?> type : new Class<?>[] {CarrouseManager.class, ProxyServer.class}) {
            // Each class's private static sInstance field is cleared through reflection.
            Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // and the time service is asked again
        for (Field field : Utils.class.getDeclaredFields()) {
            if (field.getType() == long.class && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.setLong(null, 0);
            }
        }
        mManager = CarrouseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mManager.release();
        mStandIn.stop(0);
    }

    @Test
    public void playsTheProgrammeOnAirFromItsPosition() throws Exception {
        // The programme started 25 s ago with nine 10-second segments. a0 (0–10 s) and a1 (10–20
        // s) are fully past, and a2 holds the 25 s position.
        playlist("a", 9);
        guide(item(-25_000, 65_000, "a"));
        String url = play("7");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+\\?type=m3u8"));
        String m3u8 = get(url);
        assertTrue(m3u8, m3u8.startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-MEDIA-SEQUENCE:0\n"));
        // two segments are past; at most six are listed
        assertEquals("a2 a3 a4 a5 a6 a7", segments(m3u8));
        // Only type=m3u8 is served, so any other type gets 404.
        assertEquals(404, status(url.replace("m3u8", "ts")));
    }

    @Test
    public void badAddressUnknownChannelOrMissingPlaylistGivesError() throws Exception {
        // An address without the channel path, a channel with no guide file (8), and an item whose
        // playlist is not served all give the string "error".
        assertEquals("error", mManager.getPlayUrl(new JSONObject().put("url", "http://lunbo.epg-service.example/v1")));
        assertEquals("error", play("8"));
        guide(item(-5_000, 25_000, "missing"));
        assertEquals("error", play("7"));
    }

    @Test
    public void programmeUsedUpBeforeItsPositionStartsTheNextOne() throws Exception {
        playlist("a", 3);
        playlist("b", 3);
        // a started 100 s ago but its three segments last only 30 s, so the position is past them
        // all and b plays from its start.
        guide(item(-100_000, 10_000, "a"), item(10_000, 40_000, "b"));
        assertEquals("b0 b1 b2", segments(get(play("7"))));
    }

    @Test
    public void playlistMovesOnAsTimePasses() throws Exception {
        playlist("a", 3);
        playlist("b", 2);
        playlist("c", 2);
        guide(item(-5_000, 25_000, "a"), item(25_000, 45_000, "b"));
        String url = play("7");
        assertEquals("a0 a1 a2", segments(get(url)));
        // Ten seconds is one segment's duration, so one head segment leaves and the media sequence
        // goes up by one.
        idle(10);
        // the head left and, with ten minutes or less queued, the next programme followed
        String m3u8 = get(url);
        assertTrue(m3u8, m3u8.contains("#EXT-X-MEDIA-SEQUENCE:1\n"));
        assertEquals("a1 a2 b0 b1", segments(m3u8));
        // the guide ran out: it is fetched again, and the programme after the one on air follows
        guide(item(-5_000, 25_000, "b"), item(25_000, 45_000, "c"));
        idle(10);
        m3u8 = get(url);
        assertTrue(m3u8, m3u8.contains("#EXT-X-MEDIA-SEQUENCE:2\n"));
        assertEquals("a2 b0 b1 c0 c1", segments(m3u8));
    }

    @Test
    public void playlistGoesOnAfterTheQueueRanEmpty() throws Exception {
        playlist("a", 3);
        // b's playlist is not served yet, so fetching it fails at first.
        guide(item(-5_000, 25_000, "a"), item(25_000, 45_000, "b"));
        String url = play("7");
        idle(20);
        // b's playlist comes only as the last segment of a leaves
        playlist("b", 2);
        idle(10);
        assertEquals("b0 b1", segments(get(url)));
        idle(10);
        // and b0 leaves in its turn
        String m3u8 = get(url);
        // a0, a1, a2 and b0 have left, so the sequence is 4.
        assertTrue(m3u8, m3u8.contains("#EXT-X-MEDIA-SEQUENCE:4\n"));
    }

    @Test
    public void stopKeepsTheQueueAndPlayResumesIt() throws Exception {
        playlist("a", 3);
        guide(item(-5_000, 25_000, "a"));
        String url = play("7");
        // a0 leaves before the stop.
        idle(10);
        mManager.stop();
        // After stop, the queue still lists a1 a2: the ten seconds idled after stop took nothing
        // from it.
        idle(10);
        assertEquals("a1 a2", segments(get(url)));
        // With the server down, play can only reuse the kept queue and the same proxy address.
        mStandIn.stop(0);
        assertEquals(url, play("7"));
        idle(10);
        assertEquals("a2", segments(get(url)));
    }

    @Test
    public void releaseClosesTheAddressAndPlayingAgainMovesOn() throws Exception {
        playlist("a", 3);
        guide(item(-5_000, 25_000, "a"));
        String url = play("7");
        // release closes the proxy, so the old address refuses connections.
        mManager.release();
        try {
            get(url);
            fail("released proxy still answers");
        } catch (IOException expected) {
        }
        // A fresh play starts over at a0. After ten seconds a0 has left.
        url = play("7");
        idle(10);
        assertEquals("a1 a2", segments(get(url)));
    }

    @Test
    public void playingAgainWithinHalfAnHourKeepsTheTimeServiceClock() throws Exception {
        // the time service's clock is ten minutes behind this device's
        mStandIn.createContext("/time", exchange -> {
            byte[] body = ("{\"time\": " + (System.currentTimeMillis() - 600_000) + "}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        playlist("a", 3);
        // By this device's clock the item lies 605 s to 575 s in the past. Only the time service's
        // clock, 600 s behind, puts it on air, 5 s in.
        guide(item(-605_000, -575_000, "a"));
        assertEquals("a0 a1 a2", segments(get(play("7"))));
        mManager.release();
        // release does not reset Utils' clock fields, so the second play still uses the time
        // service's clock and finds the same item.
        assertEquals("a0 a1 a2", segments(get(play("7"))));
    }

    @Test
    public void guideIsCachedAndUsedWhenNotModifiedOrNotServed() throws Exception {
        playlist("a", 3);
        playlist("b", 3);
        File guide = guide(item(-5_000, 25_000, "a"));
        assertEquals("a0 a1 a2", segments(get(play("7"))));
        mManager.release();
        // changed, but not since the cached copy's date: 304, and the cached guide plays
        long modified = guide.lastModified();
        guide(item(-5_000, 25_000, "b"));
        // Setting the old date back makes StandInServer answer the cached date's If-Modified-Since
        // with 304.
        guide.setLastModified(modified);
        assertEquals("a0 a1 a2", segments(get(play("7"))));
        mManager.release();
        // the EPG service has nothing for the channel any more
        guide.delete();
        // The deleted file now gets 404, and the cached guide is still played.
        assertEquals("a0 a1 a2", segments(get(play("7"))));
    }

    private String play(String channelId) throws Exception {
        String url = "http://lunbo.epg-service.example/v1/channels/" + channelId + "/live.m3u8";
        return mManager.getPlayUrl(new JSONObject().put("url", url));
    }

    /** Runs the ts_thread's refreshes for the given seconds of Robolectric's clock. */
    private void idle(int seconds) {
        // idleFor runs the tasks that fall due within the given time, and only on live loopers
        // whose thread is named ts_thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ts_thread") && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(Duration.ofSeconds(seconds));
            }
        }
    }

    private void playlist(String name, int count) throws IOException {
        // Each segment is "#EXTINF:10.0," followed by "<name><i>.ts", and #EXT-X-ENDLIST marks the
        // playlist as complete.
        StringBuilder builder = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < count; i++) {
            builder.append("#EXTINF:10.0,\n").append(name).append(i).append(".ts\n");
        }
        builder.append("#EXT-X-ENDLIST\n");
        Files.write(new File(mFolder.getRoot(), "vod/" + name + ".m3u8").toPath(), builder.toString().getBytes());
    }

    /** An EPG item from..to ms around now. */
    private static String item(long from, long to, String name) {
        // Times are offsets from the wall clock when the item is built, so a guide written during
        // a test sits around the moment of playing.
        long now = System.currentTimeMillis();
        return String.format("{\"start\":%d,\"end\":%d,\"site\":\"open.qq.com\",\"header\":\"e30=\","
                + "\"url\":\"http://lunbo.epg-service.example/vod/%s.m3u8\"}", now + from, now + to, name);
    }

    /** Writes channel 7's guide, dated later than the one before it. */
    private File guide(String... items) throws IOException {
        File file = new File(mFolder.getRoot(), "channels/7");
        // StandInServer truncates Last-Modified to whole seconds and answers 304 when
        // If-Modified-Since is the same or later. Adding 2000 ms keeps the new date strictly later
        // after truncation.
        long modified = file.exists() ? file.lastModified() + 2000 : System.currentTimeMillis();
        Files.write(file.toPath(), ("{\"items\":[" + String.join(",", items) + "]}").getBytes());
        file.setLastModified(modified);
        return file;
    }

    private static int status(String url) throws IOException {
        // getResponseCode returns a 404 as a number, where openStream would throw.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static String get(String url) throws IOException {
        try (InputStream is = new URL(url).openStream()) {
            return new String(is.readAllBytes());
        }
    }

    /** The listed segments' names, in order. */
    private static String segments(String m3u8) {
        // Ts.toString writes "#EXTINF:10.000," and then the address, so only 10-second segments
        // under /vod/ are matched.
        Matcher matcher = Pattern.compile("#EXTINF:10\\.000,\nhttp://lunbo\\.epg-service\\.example/vod/(\\w+)\\.ts").matcher(m3u8);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            builder.append(builder.length() > 0 ? " " : "").append(matcher.group(1));
        }
        return builder.toString();
    }
}
