package com.ralvivo.pad.android.player;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.listener.MediaPlayerControl;
import com.ralvivo.pad.android.player.util.BatteryReceiver;
import com.tellato.xmedia.elements.ElementProductInfo;

import java.util.Locale;

/**
 * Base of the player controllers: inflates getLayoutId() over the video, shows and hides the
 * controls on a tap, refreshes the progress once a second while playing, and turns a horizontal
 * fling in full screen into a seek (VOD, catch-up) or a channel swipe (live).
 */
public abstract class BaseVideoController extends FrameLayout implements View.OnTouchListener {

    /** Directions of a fling on the video; live maps left and right to previous and next channel. */
    public enum SwipeDirection { left, right, up, down }

    protected static int sDefaultTimeout = 4000;

    protected View mControllerView;
    protected View mSettingView;
    /** "live", "timeshift" or "catchup" for live; null for VOD. */
    protected String mCurrentStatus;
    protected MediaPlayerControl mMediaPlayer;
    protected boolean mIsLocked;
    protected boolean mShowing;
    protected boolean mGestureEnabled;
    /** Set once the mid-roll point was passed or sought over, so the mid ad plays once. */
    protected boolean isSkipMiddleAd;
    protected ElementProductInfo mProductInfo;

    protected Runnable mFadeOut = this::hide;

    protected Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                postDelayed(mShowProgress, 1000 - (position % 1000));
            }
        }
    };

    private final GestureDetector mGestureDetector;
    private BatteryReceiver mBatteryReceiver;

    public BaseVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTouch();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || !mGestureEnabled || mIsLocked) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if ("live".equals(mCurrentStatus) || Math.abs(dy) > Math.abs(dx)) {
                    swipeScreen(Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? SwipeDirection.left : SwipeDirection.right)
                            : (dy < 0 ? SwipeDirection.up : SwipeDirection.down));
                } else {
                    slideToChangePosition(dx);
                }
                return true;
            }
        });
        initView();
    }

    protected abstract int getLayoutId();

    protected void initView() {
        mControllerView = LayoutInflater.from(getContext()).inflate(getLayoutId(), this);
        setOnTouchListener(this);
    }

    /** A layout with a battery icon shows the battery level while the controls are on screen. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ImageView battery = findViewById(R.id.battery);
        if (battery != null) {
            mBatteryReceiver = new BatteryReceiver(battery);
            getContext().registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBatteryReceiver != null) {
            getContext().unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setMediaPlayer(MediaPlayerControl mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public abstract void show();

    public abstract void hide();

    /** Player state codes: -1 error, 0 idle, 1 preparing ... 7 buffered; subclasses react. */
    public void setPlayState(int playState) {
    }

    /** 10 normal, 11 full screen. */
    public abstract void setPlayerState(int playerState);

    public void showProgress() {
    }

    public void hintProgress() {
    }

    public boolean onBackPressed() {
        return false;
    }

    public abstract void showErrorRetry(boolean show);

    public void setPreView(boolean isPreView, int seconds) {
    }

    public void setBuyTip(String tip) {
    }

    public void setProductInfo(ElementProductInfo productInfo) {
        mProductInfo = productInfo;
    }

    /** A tap on the video toggles the controls. */
    public void onTouch() {
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    /** Plays or pauses; a finished video starts again from the beginning. */
    protected void doPauseResume() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        } else {
            int duration = mMediaPlayer.getDuration();
            if (duration > 0 && mMediaPlayer.getCurrentPosition() >= duration) {
                mMediaPlayer.seekTo(0);
            }
            mMediaPlayer.start(false);
        }
        show();
    }

    /** Updates the progress views; returns the position in ms. */
    protected abstract int setProgress();

    /** Seeks by the share of the controller's width that deltaX covers, e.g. half a width = half the duration. */
    protected void slideToChangePosition(float deltaX) {
        int duration = mMediaPlayer.getDuration();
        if (duration <= 0 || getWidth() == 0) {
            return;
        }
        int position = mMediaPlayer.getCurrentPosition() + (int) (deltaX / getWidth() * duration);
        mMediaPlayer.seekTo(Math.max(0, Math.min(position, duration)));
        post(mShowProgress);
    }

    protected void swipeScreen(SwipeDirection direction) {
    }

    /** 75000 → "01:15", 3725000 → "1:02:05". */
    protected String stringForTime(int timeMs) {
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
