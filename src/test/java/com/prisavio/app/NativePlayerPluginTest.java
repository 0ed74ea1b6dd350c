/*
 * Drives the native HLS player end to end under Robolectric. Each test starts the real activity,
 * posts plugin calls into the Bridge's JavaScript interface, and reads the answers back from the
 * scripts the Bridge sends to the WebView. setUp installs a fake AVC decoder and a local HTTP
 * server that serves the test resources and records each request's headers. It then registers a
 * listener for every plugin event, so those events also land in the recorded scripts. Simulated
 * time moves only when the main looper is told to, so every post is followed by advance, which
 * waits for background threads before stepping the clock.
 */
package com.prisavio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs MainActivity and calls NativePlayer as JavaScript does, through the Bridge's message
 * handler, on a two-variant HLS stream (src/test/resources/hls) served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativePlayerPluginTest.RecordingWebView.class)
public class NativePlayerPluginTest {

    /** Keeps every script the Bridge sends to JavaScript; ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp clears the list so
         * that scripts from one test never count in another.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Request headers keyed by path. A later request to the same path overwrites the earlier one,
     * so tests clear the map when they want to see only a new play's requests.
     */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();
    /**
     * Number of requests the server is handling right now; advance treats the system as idle only
     * when it is zero.
     */
    private final AtomicInteger serving = new AtomicInteger();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Makes each call's callbackId unique within a test, so messages() finds exactly that call's
     * answer.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        RecordingWebView.scripts.clear();
        // Makes the shadow report an installed WebView package with a version before the activity
        // starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Registers one baseline AVC decoder up to 1280x720 so that ExoPlayer finds a codec for
        // the test stream's video.
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // The fake decoder copies each input buffer to its output unchanged, using 100 000-byte
        // buffers, so playback advances without real decoding.
        ShadowMediaCodec.addDecoder("test.avc",
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));

        // Port 0 lets the system pick a free port, which url() reads back, so tests never depend
        // on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted up first and down only after the exchange is closed, so advance never sees
            // the server idle in the middle of a response.
            serving.incrementAndGet();
            requests.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            // The request path maps onto the /hls test resources; for example, /lo/index.m3u8
            // reads /hls/lo/index.m3u8. A missing resource yields a 404 with no body (length -1),
            // which is how /missing.m3u8 leads to the error event.
            try (InputStream in = getClass().getResourceAsStream("/hls" + exchange.getRequestURI().getPath())) {
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                exchange.sendResponseHeaders(in == null ? 404 : 200, in == null ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
            serving.decrementAndGet();
        });
        server.start();

        // setup() runs create, start and resume, so the Bridge and the plugin exist before any
        // call is posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // One listener per event with callbackId on-<event>, so events() can pick each event's
        // data out of the recorded scripts.
        for (String event : new String[] {"buffering", "playing", "paused", "error", "levelsAvailable", "qualityChanged"}) {
            post("on-" + event, "addListener", "{\"eventName\":\"" + event + "\"}");
        }
    }

    @After
    public void tearDown() {
        // Releases the player as the app does, so that no test's player runs on into the next.
        if (!activity.isDestroyed()) {
            // Skipped when the test has already destroyed the activity itself, as
            // destroyReleasesPlayerAndOverlay does.
            controller.pause().stop().destroy();
        }
        // A zero delay closes the server at once.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The options {url} of a stream that the test server serves. */
    private String source(String path) {
        return "{\"url\":\"" + url(path) + "\"}";
    }

    /**
     * Builds the same JSON envelope the JavaScript side sends through the androidBridge interface,
     * addressed to the NativePlayer plugin. advance(0) then waits for background threads and runs
     * the main looper once, so the answer is recorded before this returns.
     */
    private void post(String callbackId, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"NativePlayer\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        advance(0);
    }

    /** Calls a plugin method and returns its answer: success and data, or error. */
    private JSONObject call(String method, String options) throws Exception {
        // Pre-increment gives call-1 for the first call of each test.
        String id = "call-" + ++calls;
        post(id, method, options);
        List<JSONObject> answers = messages(id);
        // Exactly one answer shows the call was answered within the single advance(0) of post, and
        // answered only once.
        assertEquals(method + " answers once", 1, answers.size());
        return answers.get(0);
    }

    private List<JSONObject> messages(String callbackId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            // Every recorded script is taken to wrap one JSON message in a function call, so the
            // text between the first '(' and the last ')' is parsed as that message.
            JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            if (message.getString("callbackId").equals(callbackId)) {
                found.add(message);
            }
        }
        return found;
    }

    /**
     * Returns the data of each occurrence of the event in the order it was sent, or an empty list
     * if it never fired.
     */
    private List<JSONObject> events(String event) throws Exception {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject message : messages("on-" + event)) {
            data.add(message.getJSONObject("data"));
        }
        return data;
    }

    /**
     * Moves the simulated clock in 20 ms steps. Before each step it waits, bounded in real time,
     * until the test server, ExoPlayer's loaders and every looper (plugins, playback) are idle.
     */
    private void advance(long ms) throws Exception {
        // Steps run at t = 0, 20, … up to ms. Every step but the last moves the clock 20 ms and
        // the last moves it 0, so advance(40) waits three times and moves 40 ms in total, while
        // advance(0) waits once and moves nothing.
        for (long t = 0; t <= ms; t += 20) {
            // Each step waits at most 2 s of real time; if something never becomes idle, the step
            // goes ahead rather than hanging the test.
            long end = System.currentTimeMillis() + 2_000;
            boolean idle;
            do {
                // Sleeping first gives threads woken by the previous step time to start working.
                Thread.sleep(2);
                idle = serving.get() == 0;
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // A loader thread in RUNNABLE state is taken as still fetching; blocked or
                    // waiting loader threads count as idle.
                    idle &= !thread.getName().startsWith("ExoPlayer:Loader") || thread.getState() != Thread.State.RUNNABLE;
                }
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    try {
                        // The main looper is exempt because it runs only when this method idles it
                        // below.
                        idle &= looper == getMainLooper() || shadowOf(looper).isIdle();
                    } catch (NullPointerException e) {
                        idle = false; // a looper whose shadow is still being set up
                    }
                }
            } while (!idle && System.currentTimeMillis() < end);
            // Runs every main-looper task due within the next 20 ms of simulated time, or on the
            // final step only the tasks already due.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(t < ms ? 20 : 0));
        }
    }

    /**
     * The overlay is expected to be a sibling of the WebView inside this parent.
     */
    private ViewGroup overlayParent() {
        return (ViewGroup) activity.getBridge().getWebView().getParent();
    }

    private ExoPlayer player() {
        PlayerView view = activity.findViewById(R.id.native_player_view);
        // Null when the overlay view is absent, meaning no player is on screen.
        return view == null ? null : (ExoPlayer) view.getPlayer();
    }

    private ExoPlayer play(String options) throws Exception {
        assertTrue(call("play", options).getBoolean("success"));
        // One simulated second lets the playlists and segments load and playback start before
        // callers check isPlaying.
        advance(1_000);
        return player();
    }

    private void assertReleased(ExoPlayer player) throws Exception {
        Thread playback = player.getPlaybackLooper().getThread();
        // Waits up to 2 s for the playback thread to end, which it does once the player is
        // released.
        playback.join(2_000);
        assertFalse("player released", playback.isAlive());
        assertNull("overlay removed", activity.findViewById(R.id.native_player_container));
    }

    @Test
    public void startRegistersNativePlayer() {
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getPlugin("NativePlayer"));
        assertTrue(activity.getBridge().getPlugin("NativePlayer").getInstance() instanceof NativePlayerPlugin);
    }

    @Test
    public void playLaysOverlayAndSendsEvents() throws Exception {
        ExoPlayer player = play(source("/master.m3u8"));

        View overlay = activity.findViewById(R.id.native_player_container);
        // Being the last child means the overlay is drawn above the WebView.
        assertSame(overlay, overlayParent().getChildAt(overlayParent().getChildCount() - 1));
        assertNotNull(player);
        assertTrue(player.isPlaying());
        String all = RecordingWebView.scripts.toString();
        // Buffering must be reported before playing; indexOf finds the first script of each event.
        assertTrue(all.indexOf("on-buffering") < all.indexOf("on-playing"));
        List<JSONObject> levels = events("levelsAvailable");
        // The last levelsAvailable event carries the final list, with the 72-high variant at 40
        // 000 bit/s listed before the 36-high one at 20 000.
        JSONArray last = levels.get(levels.size() - 1).getJSONArray("levels");
        assertEquals(2, last.length());
        assertEquals("{\"index\":0,\"height\":72,\"bitrate\":40000}", last.getJSONObject(0).toString());
        assertEquals("{\"index\":1,\"height\":36,\"bitrate\":20000}", last.getJSONObject(1).toString());
    }

    @Test
    public void playSendsOnlyGivenHeaders() throws Exception {
        play("{\"url\":\"" + url("/master.m3u8") + "\",\"referer\":\"https://r.example/\","
                + "\"userAgent\":\"TestAgent/1\",\"origin\":\"https://o.example\"}");
        Headers headers = requests.get("/master.m3u8");
        assertEquals("https://r.example/", headers.getFirst("Referer"));
        assertEquals("TestAgent/1", headers.getFirst("User-Agent"));
        assertEquals("https://o.example", headers.getFirst("Origin"));

        // Clearing first means the checks below see only the second play's request, where an empty
        // referer and an absent origin must send neither header.
        requests.clear();
        play("{\"url\":\"" + url("/lo/index.m3u8") + "\",\"referer\":\"\",\"userAgent\":\"TestAgent/2\"}");
        headers = requests.get("/lo/index.m3u8");
        assertNull(headers.getFirst("Referer"));
        assertNull(headers.getFirst("Origin"));
    }

    @Test
    public void playWithoutUrlRejects() throws Exception {
        JSONObject answer = call("play", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("URL is required", answer.getJSONObject("error").getString("message"));
        assertNull(player());
    }

    @Test
    public void missingStreamSendsError() throws Exception {
        play(source("/missing.m3u8"));
        // Five more seconds let the 404 surface as exactly one error event with a non-empty
        // message.
        advance(5_000);
        List<JSONObject> errors = events("error");
        assertEquals(1, errors.size());
        assertFalse(errors.get(0).getString("message").isEmpty());
    }

    @Test
    public void secondPlayReusesPlayerAndOverlay() throws Exception {
        ExoPlayer first = play(source("/master.m3u8"));
        ExoPlayer second = play(source("/lo/index.m3u8"));

        // The second play swaps the media item on the same player and overlay instead of building
        // new ones.
        assertSame(first, second);
        int overlays = 0;
        for (int i = 0; i < overlayParent().getChildCount(); i++) {
            overlays += overlayParent().getChildAt(i).getId() == R.id.native_player_container ? 1 : 0;
        }
        assertEquals(1, overlays);
        assertEquals(url("/lo/index.m3u8"), second.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(second.isPlaying());
    }

    @Test
    public void stopReleasesAndNextPlayRebuilds() throws Exception {
        ExoPlayer first = play(source("/master.m3u8"));
        assertTrue(call("stop", "{}").getBoolean("success"));
        // After stop, the playback thread has ended and the overlay is gone, so the next play has
        // to build a new player.
        assertReleased(first);

        ExoPlayer second = play(source("/master.m3u8"));
        assertNotSame(first, second);
        assertTrue(second.isPlaying());
    }

    @Test
    public void destroyReleasesPlayerAndOverlay() throws Exception {
        ExoPlayer player = play(source("/master.m3u8"));
        // The same calls as tearDown, which then skips destroying again.
        controller.pause().stop().destroy();
        assertReleased(player);
    }

    @Test
    public void togglePlayPausesAndResumes() throws Exception {
        ExoPlayer player = play(source("/master.m3u8"));
        int paused = events("paused").size();
        int playing = events("playing").size();

        // The first toggle pauses the playing player and sends one paused event; the second
        // resumes it and sends playing.
        call("togglePlay", "{}");
        assertFalse(player.getPlayWhenReady());
        assertEquals(paused + 1, events("paused").size());

        call("togglePlay", "{}");
        assertTrue(player.isPlaying());
        assertEquals(playing + 1, events("playing").size());

        // While a new stream buffers, the player is not playing yet but is set to play.
        call("play", source("/lo/index.m3u8"));
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        call("togglePlay", "{}");
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void seekToLiveEdgeGoesToDefaultPosition() throws Exception {
        ExoPlayer player = play(source("/master.m3u8"));
        // Another simulated second moves the position past 1000 ms, so the seek below is
        // observable.
        advance(1_000);
        assertTrue(player.getCurrentPosition() > 1_000);

        call("seekToLiveEdge", "{}");
        // The test stream's default position is 0, so the seek lands there.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void muteStoresVolumeUntilUnmuted() throws Exception {
        ExoPlayer player = play(source("/master.m3u8"));

        // A volume set while muted is stored but not applied until unmuting, and the mute carries
        // over to a new play.
        call("setMuted", "{\"muted\":true}");
        assertEquals(0f, player.getVolume(), 0f);
        call("setVolume", "{\"volume\":0.4}");
        assertEquals(0f, player.getVolume(), 0f);
        call("setMuted", "{\"muted\":false}");
        assertEquals(0.4f, player.getVolume(), 0f);

        call("setMuted", "{\"muted\":true}");
        play(source("/lo/index.m3u8"));
        assertEquals(0f, player.getVolume(), 0f);
    }

    @Test
    public void updateSourceKeepsPositionAndPausedState() throws Exception {
        ExoPlayer player = play(source("/master.m3u8"));
        // Pausing first shows that updateSource keeps the paused state as well as the position.
        call("togglePlay", "{}");
        long position = player.getCurrentPosition();
        assertTrue(position > 500);

        call("updateSource", "{\"url\":\"" + url("/lo/index.m3u8") + "\",\"referer\":\"https://r2.example/\","
                + "\"userAgent\":\"TestAgent/3\",\"origin\":\"https://o2.example\"}");
        // 200 ms lets the new source fetch its playlist with the new headers.
        advance(200);
        assertEquals(url("/lo/index.m3u8"), player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("https://r2.example/", requests.get("/lo/index.m3u8").getFirst("Referer"));
        assertEquals("TestAgent/3", requests.get("/lo/index.m3u8").getFirst("User-Agent"));
        assertEquals("https://o2.example", requests.get("/lo/index.m3u8").getFirst("Origin"));
        // The position is unchanged, so the swap resumed from where the player was paused.
        assertEquals(position, player.getCurrentPosition());
        assertFalse(player.getPlayWhenReady());

        // updateSource requires a url just as play does.
        JSONObject answer = call("updateSource", "{}");
        assertEquals("URL is required", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void fullscreenSetsOrientationAndFlags() throws Exception {
        call("enterFullscreen", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility());

        call("exitFullscreen", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void controlsWithoutPlayerResolveAndDoNothing() throws Exception {
        int children = overlayParent().getChildCount();
        // All controls share one options object, and each must answer success even though no
        // player exists.
        for (String method : new String[] {"togglePlay", "seekToLiveEdge", "setMuted", "setVolume", "setQuality"}) {
            assertTrue(call(method, "{\"muted\":false,\"volume\":0.5,\"level\":0}").getBoolean("success"));
        }
        assertTrue(call("updateSource", source("/master.m3u8")).getBoolean("success"));
        advance(200);
        assertEquals(children, overlayParent().getChildCount());
        // updateSource without a player makes no request and adds no overlay.
        assertTrue(requests.isEmpty());
        assertTrue(events("qualityChanged").isEmpty());
    }

    @Test
    public void setQualityPlaysChosenLevel() throws Exception {
        ExoPlayer player = play(source("/master.m3u8"));
        // Automatic selection starts on the 72-high variant for this stream.
        assertEquals(72, player.getVideoFormat().height);

        call("setQuality", "{\"level\":1}");
        // qualityChanged is sent at once with the chosen level's height and bitrate, while the
        // video height changes only after further playback.
        assertEquals("{\"level\":1,\"height\":36,\"bitrate\":20000}", events("qualityChanged").get(0).toString());
        advance(2_000);
        assertEquals(36, player.getVideoFormat().height);

        // An out-of-range level still answers success but sends no qualityChanged event.
        assertTrue(call("setQuality", "{\"level\":5}").getBoolean("success"));
        assertEquals(1, events("qualityChanged").size());
    }

    @Test
    public void setQualityMinusOneReturnsToAutomatic() throws Exception {
        ExoPlayer player = play(source("/master.m3u8"));
        call("setQuality", "{\"level\":1}");
        // Choosing a level adds a track-selection override; -1 removes every override, returning
        // to automatic selection.
        assertFalse(player.getTrackSelectionParameters().overrides.isEmpty());

        call("setQuality", "{\"level\":-1}");
        assertTrue(player.getTrackSelectionParameters().overrides.isEmpty());
    }
}
