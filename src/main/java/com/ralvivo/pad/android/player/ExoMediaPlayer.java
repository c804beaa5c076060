/*
 * Wraps an ExoPlayer SimpleExoPlayer behind the app's MediaPlayerBase contract. Callers build the
 * player with createPlayer, choose a source with setDataSource or setDataSourceDirect, then start
 * it with prepareAsync, prepareAndSeek or prepareWithSubtitle. The source type (HLS, DASH,
 * SmoothStreaming or progressive) is chosen from the URL text. The cookie and DRM license URL are
 * fields read when sources and the player are built, so they must be set before those steps. The
 * inner playerListener turns ExoPlayer state changes into MediaEngineInterface callbacks, and
 * after the first ready state a PeriodicRepeater reports the buffered percentage each second.
 * Audio switching maps a language name to a format, then to group and track indices in the track
 * selector's mapped info, and applies a selection override.
 */
package com.ralvivo.pad.android.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.ralvivo.pad.android.MainApplication;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.download.VideoInfo;
import com.ralvivo.pad.android.player.listener.MediaEngineInterface;
import com.ralvivo.pad.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

import app.download.AppComponents;

/**
 * Of the two video listener interfaces, only onVideoSizeChanged does anything; the other callbacks
 * are empty.
 */
public class ExoMediaPlayer extends MediaPlayerBase implements VideoRendererEventListener, VideoListener {

    private static final String TAG = "ExoMediaPlayer";

    private Context context;

    /**
     * Computed once at construction from the application context and app name. It is used by the
     * default data source factory and the DRM HTTP factory, and as the application-name argument
     * to Util.getUserAgent in the HLS and progressive branches.
     */
    private String userAgent = Util.getUserAgent(MainApplication.appContext, MainApplication.appContext.getString(R.string.app_name));

    /**
     * License server URL handed to HttpMediaDrmCallback in buildPlayer; it stays empty unless one
     * of the init methods receives the "drm" marker.
     */
    private String drmCode = "";
    /**
     * When non-empty, sent as a Cookie request header on HLS and progressive HTTP requests; DASH
     * and SmoothStreaming sources do not use it.
     */
    private String cookie = "";

    /**
     * Receives cues from the player's text output and forwards them to subtitleView; its player
     * event methods only log or do nothing. It reaches the player only through
     * updateSubtitleListeners.
     */
    private final class SubtitleListener implements Player.EventListener, TextOutput {

        @Override
        public void onCues(List<Cue> cues) {
            // The view can be null when cues arrive; those cues are then dropped.
            if (subtitleView != null) {
                subtitleView.onCues(cues);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Logger.logInfo(TAG, "onTracksChanged==>");
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }
    }

    private SubtitleView subtitleView;
    /**
     * Stays null until setSubtitleView runs, and switchUrl checks it before refreshing subtitle
     * registration.
     */
    private SubtitleListener subtitleListener;

    /**
     * True until the first STATE_READY after construction or release, so onPrepared is sent once
     * per prepare cycle.
     */
    private boolean pendingPrepare = true;

    /**
     * Set when the player enters STATE_BUFFERING and cleared on READY, ENDED or release.
     */
    private boolean buffering = false;
    /**
     * Started after onPrepared and stopped in release; each tick calls BufferListener.
     */
    private PeriodicRepeater bufferController = new PeriodicRepeater();

    /**
     * playbackState starts at STATE_IDLE so that the first differing state reported by the player
     * passes the change check in playerListener. No player exists yet; createPlayer must follow.
     */
    public ExoMediaPlayer(Context context) {
        this.context = context;
        playbackState = Player.STATE_IDLE;

        bufferController.setIntervalMs(1000);
        bufferController.setListener(new BufferListener());

        // This factory serves the plain DASH and SmoothStreaming branches; HLS and progressive
        // sources build their own HTTP factories.
        dataSourceFactory = createDataSourceFactory();
    }

    @Override
    public void setSubtitleView(SubtitleView subtitleView) {
        // A new SubtitleListener is created on each call. It is attached to the player only when
        // updateSubtitleListeners runs, from prepareWithSubtitle or switchUrl.
        this.subtitleView = subtitleView;
        subtitleListener = new SubtitleListener();
    }

    @Override
    public void switchAudioTrack(String language) {
        // The language name is compared ignoring case.
        switchAudioByName(language);
    }

    @Override
    public void playSubtitleVideo(String subtitleUrl, String language, int startMs) {
        prepareWithSubtitle(subtitleUrl, language, startMs);
    }

    @Override
    public long getPosition() {
        // Returns 0 before createPlayer and after release.
        if (player == null) {
            return 0L;
        }
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (player == null) {
            return 0L;
        }
        return player.getDuration();
    }

    @Override
    public void initDataSource(String cookie, String userAgent) {
        // A user agent of "drm" (any case) makes the cookie argument the DRM license URL instead
        // of a cookie. It is read only when buildPlayer builds the DRM callback, so it must be
        // set before createPlayer, reset or switchUrl.
        if (userAgent.equalsIgnoreCase("drm")) {
            drmCode = cookie;
            Logger.logError(TAG, "initDrmCode==>" + cookie);
        } else {
            this.cookie = cookie;
        }
    }

    /**
     * Here the cookie argument, not the user agent, carries the "drm" marker. The url argument
     * goes to drmCode in that case; otherwise it is stored as the cookie.
     */
    @Override
    public void initEncryptedDataSource(String url, String cookie, String userAgent) {
        if (cookie.equalsIgnoreCase("drm")) {
            drmCode = url;
            Logger.logError(TAG, "initDrmCode==>" + url);
        } else {
            this.cookie = url;
        }
    }

    @Override
    public void createPlayer() {

        Logger.logError(TAG, "initPlayer=>");
        // Repeated calls keep the existing instance; reset relies on release having set player to
        // null so that a new one is built.
        if (player == null)
            buildPlayer();
    }

    @Override
    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        int state = player.getPlaybackState();
        // Buffering counts as playing when playWhenReady is set, so a stall mid-playback still
        // reports true, while idle and ended states report false.
        return (state == Player.STATE_BUFFERING || state == Player.STATE_READY)
                && player.getPlayWhenReady();
    }

    @Override
    public void pause() {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(false);
    }

    /**
     * The player must already exist. With encryption set, only the surface is attached and nothing
     * is prepared; otherwise the mediaSource from the last setDataSource call is prepared and
     * played at once.
     */
    @Override
    public void prepareAsync(boolean encryption) {
        if (surface != null) {
            player.setVideoSurface(surface);
        }
        if (!encryption) {
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void release() {
        // If teardown throws, the error is logged and player keeps its reference, so createPlayer
        // will not build a new one.
        if (player != null) {
            try {
                player.release();
                player.removeListener(playerListener);
                player.removeTextOutput(subtitleListener);
                player = null;
            } catch (Throwable e) {
                Logger.logError(TAG, e.toString() + "==e");
            }
        }
        surface = null;
        url = null;
        // Restoring true lets the next player's first READY send onPrepared again.
        pendingPrepare = true;
        buffering = false;
        setBufferingActive(false);
    }

    @Override
    public void reset() {
        // The rebuilt player's DRM callback uses the drmCode current at this moment. mediaSource
        // is kept, but it has to be prepared again.
        release();
        createPlayer();
    }

    @Override
    public void seekTo(long timeMs) {
        if (player == null) {
            return;
        }
        player.seekTo(timeMs);
    }

    @Override
    public void setDataSource(String path) {

        Logger.logError(TAG, "setDataSource=>" + path);
        this.url = path;
        // Passing an empty string makes createMediaSource2 parse and classify the url field, with
        // encryption false, so DASH takes the plain branch.
        mediaSource = createMediaSource2("", false);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (listener != null) {

            // Forwards only the pixel width and height.
            listener.onVideoSizeChanged(videoSize.width, videoSize.height);
        }
    }

    @Override
    public void setDataSourceDirect(String path, Boolean encryption) {

        Logger.logError(TAG, "setDataSource=>" + path);
        // Unlike setDataSource, this leaves url untouched and builds from the given path. The
        // Boolean is unboxed, so it must not be null.
        mediaSource = createMediaSource2(path, encryption);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {

        // Once a holder is stored, later holders are ignored. release does not clear it, so
        // prepareAndSeek and switchUrl keep using the first one.
        if (surfaceHolder != null) {
            return;
        }
        surfaceHolder = sh;
        player.setVideoSurfaceHolder(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        // Kept even without a player, so prepareAsync can attach it later.
        this.surface = surface;
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    @Override
    public void setVolume(int leftVolume, int rightVolume) {
        if (player != null) {
            // The integer average is taken before it becomes ExoPlayer's float gain: left 1 and
            // right 0 give (1+0)/2 = 0, and both 1 give 1.0.
            player.setVolume((leftVolume + rightVolume) / 2);
        }
    }

    @Override
    public void start() {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        if (player == null) {
            return;
        }
        // The instance survives, but it needs a prepare before it can play again.
        player.stop();
    }

    private int getBufferedPercent() {
        // ExoPlayer's percentage runs from 0 to 100; it is 0 once the player is released.
        return player == null ? 0 : player.getBufferedPercentage();
    }

    private DataSource.Factory createDataSourceFactory() {

        // DefaultDataSourceFactory handles both HTTP and local URIs with the given user agent.
        return new DefaultDataSourceFactory(MainApplication.appContext,
                userAgent);

    }

    private MediaSource createMediaSource2(String encrypturl, boolean encryption) {

        // An empty encrypturl means the url field is used. Otherwise encrypturl is both the URI
        // and, for encrypted DASH, the key of the database lookup. Example: setDataSource with a
        // path ending in index.m3u8 passes "", url is classified, and the HLS branch runs.
        Uri uri = encrypturl.isEmpty() ? Uri.parse(url) : Uri.parse(encrypturl);
        @C.ContentType
        int type = encrypturl.isEmpty() ? inferMediaType(url) : inferMediaType(encrypturl);

        Logger.logError(TAG, type + "==>" + url + "==>" + type);

        switch (type) {

            case C.TYPE_HLS: {


                // A new HTTP factory is built here, with the transfer listener of a freshly built
                // bandwidth meter, so that request headers can be attached without affecting the
                // shared factory.
                DataSource.Factory dataSourceFactory =
                        new DefaultHttpDataSourceFactory(Util.getUserAgent(MainApplication.appContext, userAgent),
                                bandwidthMeterBuilder.build().getTransferListener());

                HlsMediaSource.Factory factory = null;

                Logger.logError(TAG, "aes_URL:" + (cookie.isEmpty() ? "none" : "set"));
                // Both branches wrap the same factory; the cookie only changes the default request
                // properties, which go with every request the factory makes: playlists, segments
                // and keys.
                if (!cookie.isEmpty()) {
                    HttpDataSource.RequestProperties defaultRequestProperties = ((DefaultHttpDataSourceFactory) dataSourceFactory).getDefaultRequestProperties();
                    defaultRequestProperties.set("Cookie", cookie);
                    defaultRequestProperties.set("Connnection", "close");

                    factory = new HlsMediaSource.Factory(dataSourceFactory);
                } else factory = new HlsMediaSource.Factory(dataSourceFactory);
                return factory.createMediaSource(uri);


            }
            case C.TYPE_DASH:

                if (encryption) {
                    // Finds the stored VideoInfo whose playurl equals the encrypted URL. Its DRM
                    // key bytes are the key set for MODE_PLAYBACK on the manager that buildPlayer
                    // created, so buildPlayer must have run first.
                    VideoInfo videoInfo = LitePal.where("playurl=?", encrypturl).findFirst(VideoInfo.class);

                    drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, videoInfo.getDrmKey().getBytes());
                    // Encrypted DASH reads its data through the factory supplied by AppComponents,
                    // not the constructor's factory.
                    DataSource.Factory factory = AppComponents.getInstance().getDataSourceFactory();
                    return new DashMediaSource.Factory(factory)
                            .setDrmSessionManager(drmSessionManager)
                            .createMediaSource(uri);

                }
                // Plain DASH uses the constructor's factory for both manifest and chunks, and
                // still attaches the DRM manager, so protected content fetches licenses from
                // drmCode.
                DefaultDashChunkSource.Factory chunkSourceFactory1 =
                        new DefaultDashChunkSource.Factory(dataSourceFactory);

                return new DashMediaSource.Factory(chunkSourceFactory1, dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(uri);


            case C.TYPE_SS:
                // SmoothStreaming gets no DRM manager and no cookie.
                DefaultSsChunkSource.Factory chunkSourceFactory =
                        new DefaultSsChunkSource.Factory(dataSourceFactory);
                return new SsMediaSource.Factory(chunkSourceFactory, dataSourceFactory)
                        .createMediaSource(uri);

            case C.TYPE_OTHER:
            default: {
                // progressive streams go over HTTP, carrying the cookie when one is set
                DataSource.Factory dataSourceFactory =
                        new DefaultHttpDataSourceFactory(Util.getUserAgent(MainApplication.appContext, userAgent),
                                bandwidthMeterBuilder.build().getTransferListener());

                ProgressiveMediaSource.Factory factory;
                if (!cookie.isEmpty()) {
                    HttpDataSource.RequestProperties defaultRequestProperties = ((DefaultHttpDataSourceFactory) dataSourceFactory).getDefaultRequestProperties();
                    defaultRequestProperties.set("Cookie", cookie);
                    defaultRequestProperties.set("Connnection", "close");

                    factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                } else factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                return factory.createMediaSource(uri);
            }
        }
    }

    /**
     * Polling starts only when asked and a listener exists; every other call stops it. Its callers
     * pass true after onPrepared and false in release.
     */
    private void setBufferingActive(boolean buffering) {
        if (buffering && listener != null) {
            bufferController.start();
        } else {
            bufferController.stop();
        }
    }

    /**
     * Each tick, about once per second, pushes the current buffered percentage to the listener if
     * one is set.
     */
    private class BufferListener implements PeriodicRepeater.RepeatListener {

        @Override
        public void onRepeat() {
            if (listener != null) {
                listener.onBufferingUpdate(getBufferedPercent());
            }
        }
    }

    /**
     * Removing first keeps repeated calls from registering the listener twice. Clearing the view's
     * cues drops lines from the previous source before the listener is added back as both text
     * output and event listener.
     */
    private void updateSubtitleListeners(SubtitleView view) {
        if (player != null) {
            player.removeListener(subtitleListener);
            ExoPlayer.TextComponent component = player.getTextComponent();
            if (component != null) {
                component.removeTextOutput(subtitleListener);
            }
        }

        if (view != null) {
            view.setCues(null);
        }
        if (player != null) {
            ExoPlayer.TextComponent component = player.getTextComponent();
            if (component != null) {
                component.addTextOutput(subtitleListener);
            }
            player.addListener(subtitleListener);
        }
    }

    /**
     * Built by setDataSource or setDataSourceDirect and read by every prepare path, so one of
     * those must come first.
     */
    private MediaSource mediaSource;
    /**
     * Set only by prepareWithSubtitle. release does not clear it, so prepareAndSeek, and therefore
     * switchUrl, keeps merging the last subtitle.
     */
    private MediaSource subtitleMediaSource;
    /**
     * May be null; every callback that uses it checks first.
     */
    private MediaEngineInterface listener;
    private String url;
    private SurfaceHolder surfaceHolder;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private Surface surface;
    /**
     * Recreated by each buildPlayer and used by both DASH branches.
     */
    private DefaultDrmSessionManager drmSessionManager;

    /**
     * Last values seen by playerListener, used to skip callbacks that repeat both values.
     */
    private boolean playWhenReady;
    private int playbackState;

    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
            // The block runs when either value changes. Example: pausing while READY changes only
            // playWhenReady, so the READY case runs again and re-sends its info code.
            if (ExoMediaPlayer.this.playWhenReady != playWhenReady
                    || ExoMediaPlayer.this.playbackState != playbackState) {
                if (buffering && (playbackState == Player.STATE_READY
                        || playbackState == Player.STATE_ENDED)) {
                    buffering = false;
                }
                // pendingPrepare is cleared even with no listener, so a listener set later never
                // gets onPrepared for this prepare.
                if (pendingPrepare
                        && (playbackState == Player.STATE_READY)) {
                    if (listener != null) {
                        listener.onPrepared();
                        setBufferingActive(true);
                    }
                    pendingPrepare = false;
                }
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        buffering = true;
                        if (listener != null) {
                            // buffering start
                            listener.onInfo(701, -1);

                        }
                        break;
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_READY:
                        if (listener != null) {
                            // buffering end
                            listener.onInfo(702, -1);
                        }
                        break;
                    case Player.STATE_ENDED:
                        if (listener != null) {
                            listener.onCompletion();
                        }
                        break;
                }
            }
            // Stored after the comparison so that the next callback is compared against this one.
            ExoMediaPlayer.this.playWhenReady = playWhenReady;
            ExoMediaPlayer.this.playbackState = playbackState;
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Player.EventListener.super.onPlayerError(error);

            // Errors reach the listener without any details about the exception.
            if (listener != null) {
                listener.onError();
            }
        }
    };

    /**
     * Every build() creates a separate meter, so the player and each HLS or progressive source
     * measure bandwidth independently.
     */
    private final DefaultBandwidthMeter.Builder bandwidthMeterBuilder =
            new DefaultBandwidthMeter.Builder(MainApplication.appContext);

    /**
     * Tests the lowercased URL in order: any "m3u8" means HLS, then any "mpd" means DASH, then a
     * whole-string match ending in .ism or .isml with an optional /manifest and parenthesized
     * suffix means SmoothStreaming; anything else is OTHER. Example: "a.m3u8?x=mpd" is HLS because
     * HLS is tested first, and "v.isml/manifest" is SmoothStreaming.
     */
    public int inferMediaType(String url) {
        String lowerInvariantUrl = url.toLowerCase(Locale.US);
        return lowerInvariantUrl.matches(".*m3u8.*")
                ? C.TYPE_HLS : lowerInvariantUrl.matches(".*mpd.*")
                ? C.TYPE_DASH
                : lowerInvariantUrl.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")
                ? C.TYPE_SS
                : C.TYPE_OTHER;
    }

    public void prepareAndSeek(int timeMs) {
        // Reattaches the stored holder, which switchUrl cleared from the old player.
        player.setVideoSurfaceHolder(surfaceHolder);
        if (subtitleMediaSource == null) {
            player.prepare(mediaSource);
        } else {
            player.prepare(new MergingMediaSource(mediaSource, subtitleMediaSource));

        }
        player.setPlayWhenReady(true);
        // The seek comes after prepare, so it applies to the newly prepared timeline.
        player.seekTo(timeMs);

    }

    public void prepareWithSubtitle(String encrypturl, String language, int timeMs) {
        // The subtitle fetch uses the app name as user agent and sends no cookie.
        DataSource.Factory dataSourceFactory =
                new DefaultHttpDataSourceFactory(MainApplication.appContext.getString(R.string.app_name));
        MediaSource videoSource = mediaSource;

        // No subtitle URL (the "Default" entry) plays the video alone but leaves any earlier subtitleMediaSource
        // in place for prepareAndSeek.
        if (encrypturl != null && !encrypturl.isEmpty()) {

            // SubRip text with the default selection flag and the given language, so the text
            // renderer selects this track; C.TIME_UNSET leaves the duration unknown.
            Format subtitleFormat = Format.createTextSampleFormat(null,
                    MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT,
                    language);
            MediaSource subtitleSource =
                    new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(encrypturl),
                            subtitleFormat, C.TIME_UNSET);
            // Stored so that later prepareAndSeek calls, such as from switchUrl, keep this
            // subtitle with a new video URL.
            subtitleMediaSource = subtitleSource;
            MediaSource mediaSource = new MergingMediaSource(videoSource, subtitleSource);
            player.prepare(mediaSource);
        } else player.prepare(videoSource);


        player.setPlayWhenReady(true);
        player.seekTo(timeMs);

        // Done after prepare so that cues from the new source reach the current view.
        updateSubtitleListeners(subtitleView);

    }

    /**
     * The DRM callback captures drmCode now, so a later change needs a new player. The track
     * selector is kept for the audio override methods. SubtitleListener is not registered here.
     */
    private void buildPlayer() {
        DefaultHttpDataSourceFactory drmDataSourceFactory =
                new DefaultHttpDataSourceFactory(userAgent);

        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(drmCode,
                drmDataSourceFactory);

        drmSessionManager = new DefaultDrmSessionManager.Builder()
                .build(drmCallback);

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);


        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(MainApplication.appContext);
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector);
        builder.setBandwidthMeter(bandwidthMeterBuilder.build());

        player = builder.build();
        player.addListener(playerListener);
        player.addVideoListener(this);
    }

    /**
     * Flattens all current track groups, keeping formats with an audio sample MIME type, in
     * group-then-track order; that order is the index space selectAudioTrack uses. Requires a
     * player.
     */
    public Format[] getAudioTrackFormats() {
        List<Format> audioTrackFormatList = new ArrayList<>();
        TrackGroupArray trackGroups = player.getCurrentTrackGroups();
        Logger.logInfo(TAG, "getAllAudioTrackFormat: " + trackGroups.length);
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format format = group.getFormat(j);
                if (MimeTypes.isAudio(format.sampleMimeType)) {
                    audioTrackFormatList.add(format);
                }
            }
        }
        Logger.logInfo(TAG, "All AudioTrackFormat size: " + audioTrackFormatList.size());
        return audioTrackFormatList.toArray(new Format[audioTrackFormatList.size()]);
    }


    public Format getCurrentAudioFormat() {
        // Null until an audio format is being played.
        Format audioFormat = player.getAudioFormat();
        if (audioFormat != null) {
            Logger.logError(TAG, "Current AudioFormat id: " + audioFormat.id);
        }
        return audioFormat;
    }

    /**
     * Returns the first renderer whose type equals trackType, or -1 when none does; it relies on
     * the selector's current mapped track info.
     */
    public int getRendererIndex(int trackType) {
        int rendererCount = trackSelector.getCurrentMappedTrackInfo().getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            if (player.getRendererType(i) == trackType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares with Format.equals and returns the group index and the track index within that
     * group for the first match.
     */
    public int[] findTrackIndices(Format audioFormat, TrackGroupArray trackGroups) {

        // stays {0, 0} when no track matches
        int[] indices = new int[2];
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format format = group.getFormat(j);
                if (audioFormat.equals(format)) {
                    indices[0] = i;
                    indices[1] = j;
                    Logger.logInfo(TAG, "groupIndex: " + indices[0] + " trackIndex: " + indices[1]);
                    return indices;
                }
            }
        }

        return indices;
    }

    public void selectAudioTrack(int whichOne) {
        Format[] formats = getAudioTrackFormats();
        // getAudioTrackFormats never returns null; out-of-range indices are ignored.
        if (formats != null) {
            if (whichOne >= 0 && whichOne < formats.length) {

                Format selFormat = formats[whichOne];
                overrideTrackSelection(C.TRACK_TYPE_AUDIO, selFormat);
                Logger.logError(TAG, "selectAudio=>" + selFormat.language);

            }
        }


    }

    /**
     * Searches the renderer's own mapped groups for the format, so the indices refer to that
     * renderer's TrackGroupArray.
     */
    public void overrideTrackSelection(int trackType, Format format) {
        // Get the DefaultTrackSelector.SelectionOverride for your desired audio track
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                trackSelector.getCurrentMappedTrackInfo();
        TrackGroupArray audioTrackGroups =
                mappedTrackInfo.getTrackGroups(getRendererIndex(trackType));

        int[] indices = findTrackIndices(format, audioTrackGroups);

        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(indices[0], indices[1]);

        // Each setParameters builds on the current parameters, so the override set second keeps
        // the renderer enabled by the first.
        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(getRendererIndex(trackType), false));
        trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(getRendererIndex(trackType), audioTrackGroups, override));

        Logger.logInfo(TAG, "setSelectionOverride..");
    }

    /**
     * Tears down the current player and builds a new one with the current drmCode. It then builds
     * the source for the new URL, prepares at offsetValue with any stored subtitle, and
     * re-registers subtitle listeners if a subtitle view was set. pendingPrepare and buffer
     * polling are left as they were, so onPrepared is not sent again if it was already sent.
     */
    @Override
    public void switchUrl(String url, int offsetValue) {


        try {
            player.clearVideoSurfaceHolder(surfaceHolder);
            player.stop();
            player.release();
            player.removeListener(playerListener);
            buildPlayer();
            setDataSource(url);
            prepareAndSeek(offsetValue);
            if (subtitleListener != null) {
                updateSubtitleListeners(subtitleView);
            }
        } catch (Exception e) {
            // only I/O failures are swallowed
            if (!(e instanceof IOException)) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    public void switchAudioByName(String name) {
        Logger.logInfo(TAG, "name=>" + name);


        // Nothing happens until audio is playing, or when the current language already matches; a
        // null current language never matches, so the search goes on.
        Format currentAudioFormat = getCurrentAudioFormat();
        if (currentAudioFormat == null) {
            return;
        }
        String cName = currentAudioFormat.language;
        if (name.equalsIgnoreCase(cName)) {
            return;
        }


        Format[] formats = getAudioTrackFormats();
        boolean changed = false;
        int i = 0;

        // i is declared outside the loop so that after break it holds the matched index. Example:
        // languages en and fr with name "FR" stop at i = 1, and selectAudioTrack(1) runs.
        for (i = 0; i < formats.length; i++) {
            Logger.logInfo(TAG, "id=>" + formats[i].id);
            Logger.logInfo(TAG, "language=>" + formats[i].language);
            Logger.logInfo(TAG, "language=>" + formats[i].toString());
            String sLanguage = formats[i].language;
            if (sLanguage != null && sLanguage.equalsIgnoreCase(name)) {
                changed = true;
                Logger.logError(TAG, "switchName=>" + name);
                break;
            }
        }
        if (!changed) {
            return;
        }
        Logger.logInfo(TAG, "switchAudio=>" + i);
        selectAudioTrack(i);
    }

    /**
     * Set this before preparing: onPrepared and buffer polling both depend on a non-null listener
     * at the first READY.
     */
    public void setListener(MediaEngineInterface listener) {
        this.listener = listener;

    }
}
