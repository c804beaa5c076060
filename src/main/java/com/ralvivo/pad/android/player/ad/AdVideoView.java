/*
 * Video surface for the ad player that moves itself between its layout position and the activity's
 * content root for full screen. setAdVideoData must bind the activity and player first.
 * setAdVideoController places the overlay in a container FrameLayout that is re-added on each
 * switch. startFullScreen remembers the original parent and index, reparents into
 * android.R.id.content and sizes to the screen; stopFullScreen restores both and the fixed inline
 * size. With autoRotate set, an orientation listener drives the same switches while the player is
 * playing and system auto-rotate is on.
 */
package com.ralvivo.pad.android.player.ad;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.playback.ViewUtils;
import app.util.ScreenUtils;

import com.ralvivo.pad.android.utils.Logger;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class AdVideoView extends TXCloudVideoView {

    private static final String TAG = "AdVideoView";

    protected Activity mActivity;
    protected OrientationEventListener orientationEventListener;
    protected TXVodPlayer mPlayer;
    protected FrameLayout mPlayerContainer;
    protected AdVideoController mAdVideoController;
    protected final static int PORTRAIT = 0;
    protected final static int LANDSCAPE = 270;
    protected final static int REVERSE_LANDSCAPE = 270;
    /**
     * Last orientation state acted on; starts as PORTRAIT.
     */
    protected int currentOrientation = PORTRAIT;

    protected boolean mAutoRotate;

    /**
     * Parent and child index before full screen, used by stopFullScreen to restore the view in
     * place; the index stays -1 if there was no parent, which addView treats as append.
     */
    private ViewGroup mOriginalParent;
    private int mOriginalIndex = -1;

    private Context mContext;
    public AdVideoView(@NonNull Context context) {
        this(context, null);
    }

    public AdVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        this.initListener();
    }

    private void initListener(){
        orientationEventListener = new OrientationEventListener(this.getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Ignored until a controller and the activity are set, and while the player is not
                // playing.
                if (mAdVideoController == null) return;

                if (mActivity == null) return;

                // Rotation follows the device only when system auto-rotate is on; if the setting
                // is missing, the exception is printed and rotation proceeds.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    try {
                        // Check system automatic rotation switch
                        if (android.provider.Settings.System.getInt(mContext.getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION) == 0) {
                            return;
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Readings of 340 and above switch to portrait and 260 to 280 to landscape;
                    // other angles change nothing, so small tilts do not toggle.
                    if (orientation >= 340) {
                        onOrientationPortrait(mActivity);
                    } else if (orientation >= 260 && orientation <= 280) {
                        onOrientationLandscape(mActivity);
                    }
                }
            }
        };
    }

    /**
     * Returns this for chaining; startFullScreen enables the listener only when this was called.
     */
    public AdVideoView autoRotate() {
        mAutoRotate = true;
        return this;
    }

    public int getCurrentTime() {
        if (mPlayer == null)
            return 0;
        // Playback time is rounded, while getDuration truncates.
        return Math.round(mPlayer.getCurrentPlaybackTime());
    }

    public int getDuration() {
        if (mPlayer == null)
            return 0;
        return (int) mPlayer.getDuration();
    }

    /**
     * Requires the activity from setAdVideoData. Full screen uses the screen size plus 50 pixels
     * of height and resets system UI flags to visible; inline uses a fixed 610 by 344 dp box.
     */
    public void initADSize(boolean fullScreen) {
        int width = ViewUtils.getScreenWidth(mActivity);
        int height = ViewUtils.getScreenHeight(mActivity, false);

        if (fullScreen) {
            Logger.logDebug(TAG,  width + ":" + height);

            height += 50;
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

            Window window = mActivity.getWindow();
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(option);
            this.setLayoutParams(layoutParams);

        } else {

            this.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.dpToPx(610), ScreenUtils.dpToPx(344)));

        }


        Logger.logDebug(TAG,  fullScreen + "");
    }

    /**
     * Creates the container once, then detaches it from any parent before re-adding with
     * MATCH_PARENT, since addView throws for a child that still has a parent.
     */
    protected void initContainerView() {
        if (mPlayerContainer == null) {
            mPlayerContainer = new FrameLayout(getContext());
        }
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        ViewParent containerParent = mPlayerContainer.getParent();
        if (containerParent != null) {
            ((ViewGroup) containerParent).removeView(mPlayerContainer);
        }
        removeView(mPlayerContainer);
        addView(mPlayerContainer, params);
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }
    /**
     * Changed only by startFullScreen and stopFullScreen.
     */
    protected boolean mIsFullScreen = false;
    protected void onOrientationLandscape(Activity activity) {
        // Already landscape does nothing. From portrait while already full screen, e.g. via the
        // button, only the state is recorded; otherwise full screen starts.
        if (currentOrientation == LANDSCAPE) {
            return;
        }
        if (currentOrientation == PORTRAIT && isFullScreen()) {
            currentOrientation = LANDSCAPE;
            return;
        }
        currentOrientation = LANDSCAPE;
        Logger.logDebug(TAG,  "isFullScreen=>" + isFullScreen());

        if (!this.isFullScreen()) {
            startFullScreen();
        }
    }

    protected void onOrientationPortrait(Activity activity) {
        // Already portrait does nothing. From landscape while inline, only the state is recorded;
        // otherwise full screen ends.
        if (currentOrientation == PORTRAIT) {
            return;
        }
        if ((currentOrientation == LANDSCAPE || currentOrientation == REVERSE_LANDSCAPE)
                && !isFullScreen()) {
            currentOrientation = PORTRAIT;
            return;
        }
        currentOrientation = PORTRAIT;
        stopFullScreen();
    }

    /**
     * Clears the container's children only when a controller is held, always detaches the
     * container, and drops the controller so setAdVideoController adopts its next argument.
     */
    public void removeAdVideoController(){
        if(mPlayerContainer != null){
            if(mAdVideoController != null){
                mPlayerContainer.removeAllViews();
            }
            removeView(mPlayerContainer);
        }

        mAdVideoController = null;
    }

    /**
     * Attach the controller overlay to the player container.
     */
    public void setAdVideoController(AdVideoController controller) {

        // If a controller is already held, it is re-added and the argument is ignored. Otherwise
        // the argument is adopted and removed from its old parent.
        this.initContainerView();

        // Remove video control
        if (mAdVideoController != null) {
            // The held controller is removed so it can be re-added without two parents.
            mPlayerContainer.removeView(mAdVideoController);
        } else {
            // With no controller held, the argument must be non-null.
            mAdVideoController = controller;
            ViewParent parent = controller.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(controller);
            }
        }

        mPlayerContainer.addView(mAdVideoController);
    }


    public void setAdVideoData(Activity activity, TXVodPlayer player) {
        // Only the first call binds; later calls are ignored, even with a different player.
        if (mPlayer == null) {
            this.mActivity = activity;
            this.mPlayer = player;
        }
    }

    public void startFullScreen() {
        Logger.logDebug(TAG, "startFullScreen==>" + isFullScreen());

        // Needs the activity and does nothing when already full screen.
        if (mActivity == null || isFullScreen()) {
            return;
        }
        ViewUtils.enterFullScreen(mActivity);

        this.removeView(mPlayerContainer);

        // Get Full Screen ViewGroup
        ViewGroup contentView = mActivity.findViewById(android.R.id.content);
        // Create a Layout properties
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Detach this view from its current parent
        ViewParent playerViewParent = getParent();
        // Kept even when null, so stopFullScreen skips re-insertion; the index is read before
        // removal.
        mOriginalParent = (ViewGroup) playerViewParent;
        if (playerViewParent != null) {
            mOriginalIndex = mOriginalParent.indexOfChild(this);
            ((ViewGroup) playerViewParent).removeView(this);
        }
        // Remove controls view
        this.removeView(mPlayerContainer);
        // Add controls view
        this.addView(mPlayerContainer, params);
        // Reparenting detaches and re-attaches the controller, which saves and re-posts its
        // countdown tick.
        contentView.addView(this, params);


        if(mAutoRotate){
            orientationEventListener.enable();
        }
        mIsFullScreen = true;

        // Replaces the MATCH_PARENT params just given with the explicit screen size.
        initADSize(true);

        if (mAdVideoController != null) {
            mAdVideoController.setPlayerState(11);
        }
    }

    public void stopFullScreen() {

        // Does nothing without a controller or activity, or when not full screen.
        if (mAdVideoController == null) return;

        if(mActivity == null) return;

        if (!this.isFullScreen()) {
            return;
        }

        if (!mAutoRotate) {
            orientationEventListener.disable();
        }
        ViewUtils.exitFullScreen(mActivity);

        // Get Full Screen ViewGroup
        ViewGroup contentView = mActivity.findViewById(android.R.id.content);
        // Remove Full Screen View
        contentView.removeView(this);
        if (mOriginalParent != null) {
            // Re-inserted at the remembered index so sibling order is restored.
            mOriginalParent.addView(this, mOriginalIndex);
        }
        // Create a Layout properties
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // Remove controls view  and Add controls view
        removeView(mPlayerContainer);
        addView(mPlayerContainer, params);

        mIsFullScreen = false;

        // Back to the fixed inline size.
        initADSize(false);

        if (mAdVideoController != null) {
            mAdVideoController.setPlayerState(10);
        }
    }

}
