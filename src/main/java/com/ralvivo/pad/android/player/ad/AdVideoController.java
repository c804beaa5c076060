/*
 * Overlay for ad playback that counts down the ad's remaining time, reveals a skip button after a
 * delay, and handles back and full-screen buttons. setParams supplies the activity, view, activity
 * Handler and millisecond times. startPlayAd posts the first tick on a main-looper Handler, which
 * re-posts itself every second; when time reaches zero with a Handler set it sends empty message 6
 * and stops. Skip also sends message 6. Ticks are dropped while loading is shown, and saved and
 * re-posted across a window detach and re-attach, which happens when AdVideoView switches full
 * screen.
 */
package com.ralvivo.pad.android.player.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.ViewVisibility;

/**
 * <ul>
 * <li>File description: Overlay controls for ad playback: countdown, skip, back and full screen.</li>
 * </ul>
 */
public class AdVideoController extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "AdVideoController";

    /**
     * Only message the tick Handler uses; removing it cancels any queued tick.
     */
    private static final int MSG_UPDATE_AD_TIME = 1;
    private Activity mActivity;

    private View mAdBack;
    private ProgressBar mAdProgress;
    private ImageView mBtnFullScreen;
    private TextView mAdTime;
    private TextView mAdSkip;

    /**
     * Remaining ad time in milliseconds, reduced by 1000 per tick.
     */
    private int mAdPlayTime;
    /**
     * Milliseconds left before the skip button may appear, reduced alongside mAdPlayTime.
     */
    private int mAllowSecondsJump;
    /**
     * Whether the current material allows skipping; cleared when skip is pressed.
     */
    private boolean isAllowJump;

    private AdVideoView mAdVideoView;
    private Handler mActivityHandler;
    /**
     * Records whether a tick was queued when the view detached, so onAttachedToWindow can re-post
     * it.
     */
    private boolean mTickPending;

    /**
     * Bound to the main looper so ticks can update views.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_AD_TIME) {
                Log.e(">>>>>>>>>>>>", "mAdPlayTime: " + mAdPlayTime);
                Log.e(">>>>>>>>>>>>", "mAllowSecondsJump: " + mAllowSecondsJump);
                // Each tick subtracts before displaying, and the first tick from startPlayAd has
                // no delay. So 15000 shows 14 at once and reaches 0 on the fifteenth tick, about
                // 14 s later.
                mAdPlayTime -= 1000;
                mAllowSecondsJump -=1000;
                // Integer division drops partial seconds; the suffix comes from R.string.time_s.
                mAdTime.setText(mAdPlayTime / 1000 + mActivity.getString(R.string.time_s));
                if (mAdPlayTime <= 0) {
                    if (mActivityHandler != null) {
                        // Returning here skips the re-post below, ending the countdown.
                        mActivityHandler.sendEmptyMessage(6);
                        return;
                    }
                }

                // The button appears once the delay has elapsed and the material allows jumping;
                // e.g. 5000 shows it on the fifth tick, about 4 s in.
                if(mAllowSecondsJump <= 0 && isAllowJump){
                    isAllowJump = true;
                    mAdSkip.setVisibility(VISIBLE);
                }
                // Removing first keeps at most one tick queued from this point.
                removeMessages(MSG_UPDATE_AD_TIME);
                myHandler.sendEmptyMessageDelayed(MSG_UPDATE_AD_TIME, 1000);
            }
        }
    };

    public AdVideoController(@NonNull Context context) {
        this(context, null);
    }

    public AdVideoController(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdVideoController(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }


    private void init() {
        // Inflates with this as root, so the returned view is this FrameLayout.
        View controllerView = LayoutInflater.from(getContext()).inflate(R.layout.vod_ad_player_view, this);

        mAdBack = controllerView.findViewById(R.id.ad_back);
        mBtnFullScreen = controllerView.findViewById(R.id.details_player_fullScreen);
        mAdTime = controllerView.findViewById(R.id.ad_time);
        mAdSkip = controllerView.findViewById(R.id.ad_skip);

        mAdProgress = controllerView.findViewById(R.id.ad_progress);

        mAdBack.setOnClickListener(this);
        mBtnFullScreen.setOnClickListener(this);
        mAdSkip.setOnClickListener(this);
    }

    public void hideSkip(){
        ViewVisibility.hide(mAdSkip);
    }


    /**
     * Show or hide the loading indicator; showing it pauses the countdown.
     */
    public void showLoading(boolean show) {
        if (show) {
            ViewVisibility.show(mAdProgress);
            myHandler.removeMessages(MSG_UPDATE_AD_TIME);
        } else {
            // Hiding does not re-post a tick; counting continues only after a later startPlayAd or
            // a re-attach with a tick saved.
            ViewVisibility.hide(mAdProgress);
        }
    }


    /**
     * Start the ad countdown.
     */
    public void startPlayAd() {
        // Sent with no delay, so the first decrement happens as soon as the message is handled.
        myHandler.sendEmptyMessage(MSG_UPDATE_AD_TIME);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes with a full one-second delay rather than the remaining fraction.
        if (mTickPending) {
            mTickPending = false;
            myHandler.sendEmptyMessageDelayed(MSG_UPDATE_AD_TIME, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Captured before removal, since moving the view for full screen detaches and re-attaches
        // it.
        mTickPending = myHandler.hasMessages(MSG_UPDATE_AD_TIME);
        myHandler.removeMessages(MSG_UPDATE_AD_TIME);
        super.onDetachedFromWindow();
    }

    /**
     * True only when the press was consumed by leaving full screen.
     */
    public boolean onBackPressed() {
        if (mAdVideoView != null && mAdVideoView.isFullScreen()) {
            mAdVideoView.stopFullScreen();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        switch (viewId) {
            // Back first leaves full screen; only when inline does it finish the activity from
            // setParams.
            case R.id.ad_back:
                if (mAdVideoView != null && mAdVideoView.isFullScreen()) {
                    mAdVideoView.stopFullScreen();
                } else if (mActivity != null) {
                    mActivity.finish();
                }
                break;

            case R.id.details_player_fullScreen:
                // Returns without acting until setParams has supplied the view.
                if (mAdVideoView == null) return;

                if (!mAdVideoView.isFullScreen()) {
                    mAdVideoView.startFullScreen();
                } else {
                    mAdVideoView.stopFullScreen();
                }

                break;
            case R.id.ad_skip:
                // Cancels the countdown before sending message 6, so no later tick sends it again.
                myHandler.removeMessages(MSG_UPDATE_AD_TIME);
                if (mActivityHandler != null) {
                    mActivityHandler.sendEmptyMessage(6);
                }
                isAllowJump = false;
                break;
            default:
                break;
        }
    }

    /**
     * Set Params
     *
     * @param mAdPlayTime Ad Total Play Time
     */
    public void setParams(final Activity activity, final AdVideoView adVideoView, final Handler activityHandler,
                          final int mAdPlayTime, final int mAllowSecondsJump, final boolean isAllowJump) {

        // Values are stored as given; AdPlayer passes milliseconds. A tick already queued is
        // neither started nor reset.
        this.mActivity = activity;
        this.mAdPlayTime = mAdPlayTime;
        this.mAdVideoView = adVideoView;
        this.mActivityHandler = activityHandler;
        this.mAllowSecondsJump = mAllowSecondsJump;
        this.isAllowJump = isAllowJump;

        Log.e(">>>>>>>>>>>>11", "mAdPlayTime: " + this.mAdPlayTime);
        Log.e(">>>>>>>>>>>>11", "mAllowSecondsJump: " + this.mAllowSecondsJump);
        Log.e(">>>>>>>>>>>>11", "isAllowJump: " + isAllowJump);

    }

    /**
     * AdVideoView passes 10 on leaving and 11 on entering full screen. Both fill the parent,
     * differing only in the full-screen button's selected state; other values are ignored.
     */
    public void setPlayerState(int playerState) {
        switch (playerState) {
            case 10: // normal
                Logger.logError(TAG, "PLAYER_NORMAL");
                setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mBtnFullScreen.setSelected(false);
                break;

            case 11: // full screen
                Logger.logError(TAG, "PLAYER_FULL_SCREEN");
                setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mBtnFullScreen.setSelected(true);
                break;
        }
    }
}
