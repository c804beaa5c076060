/*
 * Plays a pre-roll ad before VOD content. startPlay hides the VOD player, shows the ad view with
 * loading and asks ContentPreloader for an ad. The callback plays the first material's URL through
 * a TencentVodController, and its MediaEngineInterface events start the AdVideoController
 * countdown. Outcomes reach the activity Handler as empty message 5 when no ad can be played or
 * playback fails, and message 6 on completion. setVodPlayer must be called before startPlay, and
 * postAdShowResult reports the shown material and position to ContentPreloader.
 */
package com.ralvivo.pad.android.player.ad;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import com.ralvivo.pad.android.player.TencentVodController;
import com.ralvivo.pad.android.player.listener.MediaEngineInterface;
import com.ralvivo.pad.android.player.vod.VodPlayer;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementADInfo;
import com.tellato.xmedia.elements.ElementMaterialsInfo;
import com.tellato.xmedia.elements.ReturnADElement;

import java.util.ArrayList;

import preload.ContentPreloader;

import callback.ResultCallback;

public class AdPlayer {

    private TencentVodController mAdPlayer;
    private AdVideoController mVideoController;
    private AdVideoView mAdVideoView;

    private VodPlayer mVodPlayer;
    private Activity mContext;
    private Handler mActivityHandler;

    private ElementADInfo mStartAdDetails;
    private String mAssetId = "";
    private String mSort = "";
    /**
     * Content type sent with each ad report; stays "vod" until setContentParameterS replaces it.
     */
    private String mType = "vod";
    private String mName = "";

    private boolean mIsPlayAd = false;// Mark whether an ad is played.
    /**
     * Set by adEnd and cleared by startPlay; the load callback checks it so a result arriving
     * after the ad was ended does not start playback.
     */
    private boolean mIsAdEnd = false;// Mark the end of Ad

    /**
     * First material of the loaded ad, stored before play so onPrepared can read its isAllowJump
     * flag.
     */
    private ElementMaterialsInfo mMaterialsInfo;

    public AdPlayer(final Activity activity, final AdVideoView videoView, final Handler activityHandler) {
        this.mContext = activity;
        this.mAdVideoView = videoView;
        this.mActivityHandler = activityHandler;
        // Runs before the controller is built because it needs mAdVideoView; mediaEngineInterface
        // is already set, since field initializers run before the constructor body.
        initVideoAd();
        // Create VideoController
        mVideoController = new AdVideoController(mContext);
        // Add VideoController
        mAdVideoView.setAdVideoController(mVideoController);
        // Stays hidden until startPlay shows it.
        mAdVideoView.setVisibility(View.GONE);
    }

    private void initVideoAd() {
        // Initialize the TencentVodController which is responsible for the processing logic between View
        // and Player
        mAdPlayer = new TencentVodController(mContext, mAdVideoView, mediaEngineInterface);
        // setAdVideoData binds only on its first call, so this activity and player stay bound to
        // the view.
        mAdVideoView.setAdVideoData(mContext, mAdPlayer.getPlayer());
    }

    public boolean IsPlayAd() {
        return mIsPlayAd;
    }

    /**
     * The result is reported before the player is stopped, so the reported position comes from the
     * ad just shown. The controller is then detached from the view; onPrepared re-attaches it for
     * the next ad.
     */
    public void adEnd() {
        mIsAdEnd = true;
        postAdShowResult();
        mVideoController.showLoading(false);
        ViewVisibility.hide(mAdVideoView);
        mAdVideoView.removeAdVideoController();
        mAdPlayer.stop();

    }

    /*
    Full screen
     */
    public void fullScreen() {
        mAdVideoView.startFullScreen();
    }

    public void exitFullScreen(){
        mAdVideoView.stopFullScreen();
    }

    public boolean isPlayAdFull() {
        return mAdVideoView.isFullScreen();
    }

    /**
     * Reports only when playback advanced past position 0, then stops the player.
     */
    public void onActivityOnDestroy() {

        if (mAdPlayer == null) {
            return;
        }

        if (mAdPlayer.getCurrentPosition() > 0) {
            postAdShowResult();
        }
        mAdPlayer.stop();
    }

    public void onActivityPause() {
        if (mAdPlayer == null) {
            return;
        }
        mAdPlayer.pause();
    }

    public void onActivityResume() {
        if (mAdPlayer == null) {
            return;
        }
        // Pause is unconditional, but resume happens only once an ad has started playing, so
        // returning before an ad loaded does not start the player.
        if (mIsPlayAd) {
            mAdPlayer.resume();
        }
    }

    /**
     * Negates AdVideoController.onBackPressed: false when the press was consumed by leaving full
     * screen, true when the view was inline.
     */
    public boolean onBackPress() {
        if (mVideoController != null) {
            return !mVideoController.onBackPressed();
        }
        return false;
    }

    /**
     * Reports only the first material, with the current position as a string and status "ok"; does
     * nothing without ad details or with a null or empty material list.
     */
    public void postAdShowResult() {
        if (mStartAdDetails == null) return;
        ArrayList<ElementMaterialsInfo> materials = mStartAdDetails.materials;
        if (materials == null || materials.isEmpty()) return;

        ContentPreloader.getInstance()
                .reportAdResult(mStartAdDetails.adId, mStartAdDetails.materials.get(0).materialId,
                        mStartAdDetails.scheduleId, mAdPlayer.getCurrentPosition() + "", "ok", mAssetId, mSort, mType,
                        mName);
    }

    /**
     * These values go with every later postAdShowResult.
     */
    public void setContentParameterS(String AssetId, String sort, String type, String name) {
        this.mAssetId = AssetId;
        this.mSort = sort;
        this.mType = type;
        this.mName = name;
    }

    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            // 总时长millisInFuture，间隔时长countDownInterval
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // 计时结束的回调

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    public void setIsPlayAd(boolean isPlayAd) {
        this.mIsPlayAd = isPlayAd;
    }


    public void setVodPlayer(VodPlayer vodPlayer) {
        this.mVodPlayer = vodPlayer;
    }

    public void startPlay(String fileId) {
        // Cleared first so the coming load result is accepted even after a previous adEnd.
        mIsAdEnd = false;

        // Inline size is applied only when the VOD player is not full screen; the full-screen
        // branch below sizes it otherwise.
        if (!mVodPlayer.getIsPlayerFull()) {
            mAdVideoView.initADSize(false);
        }

        // Play Ad
        mVodPlayer.show(false);
        mVideoController.hideSkip();
        ViewVisibility.show(mAdVideoView);
        mVideoController.showLoading(true);

        if (mVodPlayer.getIsPlayerFull()) {
           mAdVideoView.startFullScreen();
        } else {
          mAdVideoView.stopFullScreen();
        }

        // Loads asynchronously; the result arrives in mStartAdListener.
        ContentPreloader.getInstance().loadAd(fileId, mStartAdListener);
    }

    /**
     * Callback given to ContentPreloader.loadAd by startPlay; created as a field initializer, so
     * it exists before any call.
     */
    private ResultCallback mStartAdListener = new ResultCallback() {
        @Override
        public void onComplete(Object result) {
            if (mIsAdEnd) return; //If  ads done, return 

            ReturnADElement element = (ReturnADElement) result;
            // A null result, or missing details or materials, sends message 5, the same message
            // sent for an empty ad and for playback errors.
            if (element == null || element.adDetail == null || element.adDetail.materials == null) {
                mActivityHandler.sendEmptyMessage(5);
                return;
            }

            mStartAdDetails = element.adDetail;

            //if empty ad.  start play video
            if (mStartAdDetails.materials.isEmpty() || mStartAdDetails.materials.get(0).url.isEmpty()) {
                mActivityHandler.sendEmptyMessage(5);
                return;
            }


            // Marked before play so onActivityResume can resume it. Only index 0 is played and
            // reported, even when several materials arrive.
            mIsPlayAd = true;
            ArrayList<ElementMaterialsInfo> materials = mStartAdDetails.materials;
            //Materials information for the ad
            mMaterialsInfo = materials.get(0);
            String adUrlPath = mMaterialsInfo.url;

            // Play advertisements
            mAdPlayer.play(adUrlPath, true);

        }
    };

    /**
     * AdPlayer listener
     */
    private MediaEngineInterface mediaEngineInterface = new MediaEngineInterface() {

        // Natural completion here, the countdown end and skip in AdVideoController all send
        // message 6.
        @Override
        public void onCompletion() {
            mActivityHandler.sendEmptyMessage(6);
        }

        @Override
        public void onError() {
            mActivityHandler.sendEmptyMessage(5);
        }

        @Override
        public void onBufferingUpdate(int percent) {
            // Loading shows for every percent except exactly 1, and showing it drops any queued
            // countdown tick.
            mVideoController.showLoading(percent != 1);
        }

        @Override
        public void onPrepared() {
            // The countdown subtracts 1000 per one-second tick, so duration and ad time are
            // multiplied by 1000 into milliseconds, e.g. 15 and 5 become 15000 and 5000.
            // mMaterialsInfo is set by mStartAdListener before play.
            mVideoController.showLoading(false);
            mVideoController.startPlayAd();
            mVideoController.setParams(mContext, mAdVideoView, mActivityHandler,
                    mAdPlayer.getDuration() * 1000, AppSettings.getInstance().getAdTime() * 1000, mMaterialsInfo.isAllowJump);
            // Re-attaches the controller removed by adEnd; when one is still held it is only
            // re-added.
            mAdVideoView.setAdVideoController(mVideoController);
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {

        }

        @Override
        public void onInfo(int what, int extra) {

        }

        @Override
        public void onMiddle() {

        }
    };
}
