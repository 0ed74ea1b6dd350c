/*
 * Plays HLS streams in a native ExoPlayer view that sits over the app's WebView, under the control
 * of JavaScript calls through Capacitor. The first play builds the player, its event listener and
 * the overlay view. Every play then loads a new source with its optional request headers and
 * live-offset settings. Later calls reuse that player until stop or host destruction releases it
 * and removes the overlay. Mute and volume live in fields, so they carry over to the next player.
 * The level indices sent in levelsAvailable and accepted by setQuality come from the same walk
 * over supported video tracks.
 */
package com.prisavio.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /**
     * Null until the first play and set back to null by releasePlayer; the playback control
     * methods check it before touching the player.
     */
    private ExoPlayer player;
    /**
     * Created alongside the player but not cleared by releasePlayer, so setQuality also checks
     * player before using it.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Inflated overlay added to the WebView's parent; it is created and removed together with the
     * player.
     */
    private FrameLayout containerView;
    private PlayerView playerView;
    private String currentUrl;
    
    /**
     * Written on the calling thread before the UI-thread hop, so the value is already stored when
     * the next play or setVolume reads it.
     */
    private boolean isMuted = false;
    /**
     * Volume to return to on unmute; setVolume updates it even while muted.
     */
    private float lastVolume = 1.0f;

    // ── Plugin methods ──────────────────────────────────────────────────────

    @PluginMethod
    public void play(PluginCall call) {
        // A missing url rejects at once, without touching the UI thread.
        String url = call.getString("url");
        if (url == null) {
            call.reject("URL is required");
            return;
        }
        
        // Absent header values default to empty strings, which setupPlayer treats as "do not send
        // this header".
        String referer = call.getString("referer", "");
        String userAgent = call.getString("userAgent", "");
        String origin = call.getString("origin", "");

        // ExoPlayer and views must be used on the main thread, so the call is settled there only
        // after setup finishes or throws.
        getActivity().runOnUiThread(() -> {
            try {
                setupPlayer(url, referer, userAgent, origin);
                call.resolve();
            } catch (Exception e) {
                call.reject("Failed to play: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Runs on the UI thread; every play passes through here, and only the first one after a
     * release builds the player.
     */
    private void setupPlayer(String url, String referer, String userAgent, String origin) {
        currentUrl = url;
        
        // Later plays skip this block and just swap the media source on the existing player and
        // overlay.
        if (player == null) {
            // Keeps at least 15 s and at most 60 s buffered, and starts playback once 2.5 s is
            // ready, or 5 s after a rebuffer; the time thresholds take priority over the byte-size
            // limit.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            15_000, 60_000, 2_500, 5_000)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();

            // Extension renderers are preferred over the platform decoders when both are
            // available.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext())
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            // Kept in a field so setQuality can change its parameters later.
            trackSelector = new DefaultTrackSelector(getContext());

            player = new ExoPlayer.Builder(getContext(), renderersFactory)
                    .setLoadControl(loadControl)
                    .setTrackSelector(trackSelector)
                    .build();

            // Forwards player events to JavaScript; a READY state reports paused when
            // playWhenReady is false. Both this callback and onIsPlayingChanged may send playing,
            // so listeners can see the same event twice.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    JSObject ret = new JSObject();
                    if (playbackState == Player.STATE_BUFFERING) {
                        notifyListeners("buffering", ret);
                    } else if (playbackState == Player.STATE_READY) {
                        if (player.getPlayWhenReady()) {
                            notifyListeners("playing", ret);
                        } else {
                            notifyListeners("paused", ret);
                        }
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    JSObject ret = new JSObject();
                    if (isPlaying) {
                        notifyListeners("playing", ret);
                    } else {
                        notifyListeners("paused", ret);
                    }
                }

                @Override
                public void onPlayerError(androidx.media3.common.PlaybackException error) {
                    JSObject ret = new JSObject();
                    ret.put("message", error.getMessage());
                    notifyListeners("error", ret);
                }

                @Override
                public void onTracksChanged(androidx.media3.common.Tracks tracks) {
                    // Update quality levels when they change
                    JSObject ret = new JSObject();
                    com.getcapacitor.JSArray levels = new com.getcapacitor.JSArray();
                    // Counts only supported tracks across all video groups, in group order;
                    // setQuality repeats this exact walk, so the two must stay in step. For
                    // example, video groups with 3 and 2 supported tracks give indices 0 to 2 and
                    // then 3 to 4.
                    int index = 0;
                    for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
                        if (group.getType() == androidx.media3.common.C.TRACK_TYPE_VIDEO) {
                            for (int j = 0; j < group.length; j++) {
                                if (group.isTrackSupported(j)) {
                                    androidx.media3.common.Format format = group.getTrackFormat(j);
                                    JSObject level = new JSObject();
                                    level.put("index", index++);
                                    level.put("height", format.height);
                                    level.put("bitrate", format.bitrate);
                                    levels.put(level);
                                }
                            }
                        }
                    }
                    ret.put("levels", levels);
                    notifyListeners("levelsAvailable", ret);
                }
            });

            // Create the container that overlays the WebView
            ViewGroup parentView = (ViewGroup) getBridge().getWebView().getParent();
            // Inflated without attaching, then appended to the WebView's parent after the WebView,
            // so by default child order it is drawn above it.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            containerView = (FrameLayout) inflater.inflate(R.layout.native_player_overlay, parentView, false);
            playerView = containerView.findViewById(R.id.native_player_view);
            playerView.setPlayer(player);
            
            parentView.addView(containerView);
        }

        // Shown on each play, in case the overlay was hidden.
        containerView.setVisibility(View.VISIBLE);

        // Setup headers
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        // These default request properties go with every HTTP request of this source, playlists
        // and segments alike.
        if (!referer.isEmpty()) headers.put("Referer", referer);
        if (!userAgent.isEmpty()) headers.put("User-Agent", userAgent);
        if (!origin.isEmpty()) headers.put("Origin", origin);

        // Cross-protocol redirects let an http URL redirect to https and the other way round.
        androidx.media3.datasource.DefaultHttpDataSource.Factory dataSourceFactory = new androidx.media3.datasource.DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);

        // For live streams, aims to stay 8 s behind the live edge, kept within 5 to 15 s, by
        // nudging the speed between 0.96x and 1.04x.
        MediaItem.LiveConfiguration liveConfig = new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(8_000)
                .setMinOffsetMs(5_000)
                .setMaxOffsetMs(15_000)
                .setMinPlaybackSpeed(0.96f)
                .setMaxPlaybackSpeed(1.04f)
                .build();

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(url)
                .setLiveConfiguration(liveConfig)
                .build();

        // The source is always built as HLS, whatever the URL looks like.
        androidx.media3.exoplayer.hls.HlsMediaSource mediaSource = new androidx.media3.exoplayer.hls.HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem);

        // Replaces any current item and resets the position, then prepares and starts as soon as
        // data is ready.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
        
        // Restore volume state
        if (isMuted) {
            player.setVolume(0f);
        } else {
            player.setVolume(lastVolume);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            releasePlayer();
            call.resolve();
        });
    }

    private void releasePlayer() {
        // Both blocks are guarded by null checks, so a second call does nothing.
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the field makes the next play build a new player.
            player = null;
        }
        if (containerView != null) {
            containerView.setVisibility(View.GONE);
            ViewGroup parentView = (ViewGroup) containerView.getParent();
            if (parentView != null) {
                parentView.removeView(containerView);
            }
            // The overlay is dropped, so the next play inflates a new one.
            containerView = null;
            playerView = null;
        }
    }

    @PluginMethod
    public void togglePlay(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) {
                // Uses playWhenReady rather than isPlaying, so a stream that is buffering but
                // meant to play gets paused instead of asked to play again.
                if (player.getPlayWhenReady()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void seekToLiveEdge(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) {
                // For a live stream the default position is the configured live offset, about 8 s
                // behind the edge, not the exact edge.
                player.seekToDefaultPosition();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setMuted(PluginCall call) {
        // Stored even when no player exists, so a later play honours it; unmuting restores
        // lastVolume, not full volume.
        boolean muted = call.getBoolean("muted", false);
        isMuted = muted;
        getActivity().runOnUiThread(() -> {
            if (player != null) {
                if (muted) {
                    player.setVolume(0f);
                } else {
                    player.setVolume(lastVolume);
                }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        // No range check is made here; the value is stored while muted but applied only once
        // unmuted.
        final float volume = call.getFloat("volume", 1.0f);
        lastVolume = volume;
        getActivity().runOnUiThread(() -> {
            if (player != null && !isMuted) {
                player.setVolume(volume);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setQuality(PluginCall call) {
        // A missing level defaults to -1, which means adaptive selection.
        final int levelIndex = call.getInt("level", -1);
        getActivity().runOnUiThread(() -> {
            if (player != null && trackSelector != null) {
                if (levelIndex == -1) {
                    // Auto
                    trackSelector.setParameters(
                            trackSelector.buildUponParameters().clearVideoSizeConstraints()
                                    .clearOverridesOfType(androidx.media3.common.C.TRACK_TYPE_VIDEO)
                    );
                } else {
                    // Specific level
                    androidx.media3.common.Tracks tracks = player.getCurrentTracks();
                    // Same walk as in onTracksChanged. With groups of 3 and 2 supported tracks,
                    // level 3 picks track 0 of the second group.
                    int index = 0;
                    for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
                        if (group.getType() == androidx.media3.common.C.TRACK_TYPE_VIDEO) {
                            for (int j = 0; j < group.length; j++) {
                                if (group.isTrackSupported(j)) {
                                    if (index == levelIndex) {
                                        // Pins one video track, which turns off adaptive switching
                                        // for video until the level is set back to -1.
                                        trackSelector.setParameters(
                                                trackSelector.buildUponParameters()
                                                        .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), j))
                                        );
                                        // qualityChanged reports the requested format right away,
                                        // before the renderer has switched.
                                        androidx.media3.common.Format format = group.getTrackFormat(j);
                                        JSObject ret = new JSObject();
                                        ret.put("level", levelIndex);
                                        ret.put("height", format.height);
                                        ret.put("bitrate", format.bitrate);
                                        notifyListeners("qualityChanged", ret);
                                        call.resolve();
                                        return;
                                    }
                                    index++;
                                }
                            }
                        }
                    }
                }
            }
            // Reached for auto, for a missing player, or for a level beyond the track count, which
            // changes nothing.
            call.resolve();
        });
    }

    @PluginMethod
    public void enterFullscreen(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Forces landscape and hides the status and navigation bars; with sticky immersive
            // mode, a swipe shows the bars briefly and they hide again. It does not need a player.
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            call.resolve();
        });
    }

    @PluginMethod
    public void exitFullscreen(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Forces portrait rather than restoring whatever orientation was in use before
            // entering fullscreen.
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
            call.resolve();
        });
    }

    /**
     * Swaps the stream on an existing player without rebuilding it; with no player the call just
     * resolves.
     */
    @PluginMethod
    public void updateSource(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("URL is required");
            return;
        }
        String referer = call.getString("referer", "");
        String userAgent = call.getString("userAgent", "");
        String origin = call.getString("origin", "");

        getActivity().runOnUiThread(() -> {
            if (player != null) {
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                if (!referer.isEmpty()) headers.put("Referer", referer);
                if (!userAgent.isEmpty()) headers.put("User-Agent", userAgent);
                if (!origin.isEmpty()) headers.put("Origin", origin);

                androidx.media3.datasource.DefaultHttpDataSource.Factory dataSourceFactory = new androidx.media3.datasource.DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true)
                        .setDefaultRequestProperties(headers);

                // No live configuration is set here, so the new item uses the player's default
                // live offsets.
                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(url)
                        .build();

                androidx.media3.exoplayer.hls.HlsMediaSource mediaSource = new androidx.media3.exoplayer.hls.HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);

                // false keeps the current position, and playWhenReady is left alone, so a paused
                // player stays paused after prepare.
                player.setMediaSource(mediaSource, false);
                player.prepare();
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Called directly when the host tears down the plugin, releasing the player and removing
        // the overlay before the base cleanup.
        releasePlayer();
        super.handleOnDestroy();
    }
}
