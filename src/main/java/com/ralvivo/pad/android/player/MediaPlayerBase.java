/*
 * Engine contract behind VodBaseVideoView's mMediaPlayer, implemented by AndroidMediaPlayer and
 * ExoMediaPlayer. The view calls initDataSource or initEncryptedDataSource, then createPlayer,
 * then setDataSource or setDataSourceDirect, prepareAsync and start. Positions and durations are
 * in milliseconds.
 */
package com.ralvivo.pad.android.player;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.io.IOException;

public abstract class MediaPlayerBase {

    public abstract void setSubtitleView(SubtitleView subtitle);

    public abstract void switchAudioTrack(String language);

    public abstract void playSubtitleVideo(String subtitleUrl, String language, int startMs);

    public abstract long getPosition();

    public abstract long getDuration();

    public abstract void initDataSource(String mAuthUrl, String mCode);

    public abstract void initEncryptedDataSource(String mAuthUrl, String mEncryptionType, String mCode);

    public abstract void createPlayer();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void prepareAsync(boolean mIsSubTitle);

    public abstract void release();

    public abstract void reset();

    /**
     * Position in milliseconds; AndroidMediaPlayer narrows it to int.
     */
    public abstract void seekTo(long mCurrentPosition);

    public abstract void setDataSource(String mCurrentUrl) throws IOException;

    public abstract void setDataSourceDirect(String mCurrentUrl, Boolean mIsPreView) throws IOException;

    public abstract void setDisplay(SurfaceHolder surfaceHolder);

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(int i, int i1);

    public abstract void start();

    public abstract void stop();

    public abstract void switchUrl(String url, int positionMs);

}
