/*
 * Adapts android.media.MediaPlayer to the MediaPlayerBase contract. createPlayer builds the
 * platform player once and registers six callback adapters, which forward error, completion, info,
 * buffering, prepared and video-size events to one MediaEngineInterface. The playback methods pass
 * straight through to the platform player. The caller must run createPlayer first and must then
 * follow the platform player's own order: data source, then prepareAsync, then start.
 */
package com.ralvivo.pad.android.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.ui.SubtitleView;
import com.ralvivo.pad.android.player.listener.MediaEngineInterface;

import java.io.IOException;

/**
 * MediaPlayerBase over android.media.MediaPlayer, forwarding its callbacks to engineListener.
 * Auth, encryption, URL switch, audio track and subtitle hooks do nothing. mediaPlayer is null until
 * createPlayer, and most methods need it.
 */
public class AndroidMediaPlayer extends MediaPlayerBase {
    /**
     * Receives all forwarded events; while it is null every adapter drops its event.
     */
    private MediaEngineInterface engineListener;
    
    /**
     * Null until createPlayer; every method except createPlayer and release dereferences it
     * without a check.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Method references are bound once per instance, so createPlayer registers these same listener
     * objects.
     */
    private MediaPlayer.OnErrorListener errorListener = this::dispatchError;
    private MediaPlayer.OnCompletionListener completionListener = this::dispatchCompletion;
    private MediaPlayer.OnInfoListener infoListener = this::dispatchInfo;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = this::dispatchBufferingUpdate;
    private MediaPlayer.OnPreparedListener preparedListener = this::dispatchPrepared;
    private MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = this::dispatchVideoSizeChanged;

    private boolean dispatchError(MediaPlayer mp, int what, int extra) {
        if (engineListener != null) {
            engineListener.onError();
        }
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call the
        // completion listener.
        return true;
    }

    private void dispatchCompletion(MediaPlayer mp) {
        if (engineListener != null) {
            engineListener.onCompletion();
        }
    }

    private boolean dispatchInfo(MediaPlayer mp, int what, int extra) {
        if (engineListener != null) {
            engineListener.onInfo(what, extra);
        }
        return true;
    }

    private void dispatchBufferingUpdate(MediaPlayer mp, int percent) {
        if (engineListener != null) {
            engineListener.onBufferingUpdate(percent);
        }
    }

    private void dispatchPrepared(MediaPlayer mp) {
        if (engineListener != null) {
            engineListener.onPrepared();
        }
    }

    /**
     * The width and height arguments are not used; the size is read back from the player, and a 0
     * width or height (MediaPlayer's report for no video or an unknown size) is not forwarded.
     * Example: 1920x1080 is forwarded, 0x0 is dropped.
     */
    private void dispatchVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        int width2 = mediaPlayer.getVideoWidth();
        int height2 = mediaPlayer.getVideoHeight();
        if (width2 != 0 && height2 != 0) {
            if (engineListener != null) {
                engineListener.onVideoSizeChanged(width2, height2);
            }
        }
    }

    public void setEngineListener(MediaEngineInterface listener) {
        this.engineListener = listener;
    }

    //MEDIA PLAYERS IMPLEMENTATION

    @Override
    public void setSubtitleView(SubtitleView subtitle) {

    }

    @Override
    public void switchAudioTrack(String language) {

    }

    @Override
    public void playSubtitleVideo(String subtitleUrl, String language, int startMs) {

    }

    @Override
    public long getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * This engine uses no authorization or encryption settings, so both init calls leave the
     * player unchanged.
     */
    @Override
    public void initDataSource(String mAuthUrl, String mCode) {

    }

    @Override
    public void initEncryptedDataSource(String mAuthUrl, String mEncryptionType, String mCode) {

    }

    @Override
    public void createPlayer() {
        // A second call keeps the existing player and its listeners instead of creating another.
        if(mediaPlayer==null) {
            mediaPlayer = new MediaPlayer();
            // STREAM_MUSIC matches the stream on which VodBaseVideoView requests audio focus.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void prepareAsync(boolean isSubtitle) {
        // isSubtitle is ignored; the platform player prepares in the background and reports
        // through dispatchPrepared.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void release() {
        if(mediaPlayer!=null)
            mediaPlayer.release();
    }

    @Override
    public void reset() {
        // Full volume is restored before reset, undoing a mute set through setVolume(0, 0).
        mediaPlayer.setVolume(1.0f, 1.0f);
        mediaPlayer.reset();
    }

    @Override
    public void seekTo(long time) {
        // Narrowed to int because MediaPlayer.seekTo takes milliseconds as an int.
        mediaPlayer.seekTo((int)time);
    }

    @Override
    public void setDataSource(String uri) throws IOException {
        mediaPlayer.setDataSource(uri);
    }

    @Override
    public void setDataSourceDirect(String path, Boolean preViewMode) throws IOException {
        // preViewMode is ignored, so this behaves the same as setDataSource.
        mediaPlayer.setDataSource(path);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mediaPlayer.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(int i, int i1) {
        // The ints widen to the float overload, so 1 is full volume and 0 is silence for each
        // channel.
        mediaPlayer.setVolume(i, i1);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
    }

    @Override
    public void switchUrl(String url, int positionMs) {

    }
}
