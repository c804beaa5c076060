/*
 * Plays an on-demand title or series episode inside a detail screen: the caller hands in content
 * info, and the player resolves the current episode and resume point, runs a background
 * authorization request, then passes the stream URL and DRM/AES data to the video view through
 * mHandler messages. Call setAdPlayer, setPlayProgress and setContentInfo before
 * initPlayerController, which builds the controller and then shows the PIN dialog or starts
 * authorization. A successful authorization queues the quality list and MSG_START_PLAY. A refusal
 * leads to a one-time preview request or a purchase prompt. isPlayAd can divert any play request
 * to a start, mid or end ad and re-sends MSG_PLAY one second later, while activity lifecycle calls
 * pause, resume, re-authorize or cancel the work.
 */
package com.ralvivo.pad.android.player.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import app.playback.PlayerUtils;
import app.playback.RecordManager;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.download.VideoInfo;
import com.ralvivo.pad.android.player.ad.AdPlayer;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.ADApi;
import com.tellato.xmedia.acpi.APIXMediaPlay;
import com.tellato.xmedia.elements.ElementADInfo;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementEpisodeInfo;
import com.tellato.xmedia.elements.ElementMaterialsInfo;
import com.tellato.xmedia.elements.ElementPlayInfo;
import com.tellato.xmedia.elements.ElementProductInfo;
import com.tellato.xmedia.elements.ReturnADElement;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import app.vod.detail.PinCodeDialog;

import java.util.ArrayList;
import java.util.Date;

import org.litepal.LitePal;

public class VodPlayer {
    private static final String TAG = "VodPlayer";
    private VodDetailController mVideoController;
    private ElementContentInfo mContentInfo;
    private Activity mContext;
    /**
     * Empty until an authorization yields a stream, and cleared again by playEpisode; the result
     * code 2000 branch of AuthTask uses emptiness to choose between the refusal path and resuming
     * an existing stream.
     */
    private String mPlayUrl = "";
    /**
     * Key/licence data handed to both the view and the controller in startPlay; filled first by
     * initAes and possibly overridden by initDrm.
     */
    private String mAuthUrl = "";
    private String mAuthCode = "";
    /**
     * Resume position as a whole-number string; MSG_SKIP_POSITION multiplies it by 1000 before
     * seeking, so "125" seeks to 125000.
     */
    private String mPlayProgress = "";
    /**
     * Returned by a successful authorization and passed to RecordManager when recording or
     * switching episodes.
     */
    private String mPlayCode = "";
    private String mCurrentContentId = "";
    private String mVideoName = "";
    /**
     * One-based episode number supplied through setPlayProgress; setContentInfo prefers it over
     * the content's own playSort.
     */
    private String mPlaySort = "";
    /**
     * Set to true when authorization is refused (AUTH_FAILED) or the area is unsupported, and to
     * false on success; while true, onActivityResume re-authorizes instead of resuming, and the
     * view gets setIsVip(mIsVip, "", !mIsVip).
     */
    private boolean mIsVip = false;
    /**
     * True while the parental PIN is still required; onActivityResume re-shows the dialog instead
     * of playing until onSuccess clears it.
     */
    private boolean mIsHasParentLock;
    /**
     * True once a preview response has arrived; it disables ads in isPlayAd and stops AUTH_FAILED
     * from requesting a second preview.
     */
    private boolean mIsRequsetPreView = false;
    private ElementProductInfo mProductInfo;
    private PinCodeDialog mParentalLockDialog;
    /**
     * Cancelling the PIN closes the whole activity; a correct PIN clears the lock flag and
     * proceeds to authorization.
     */
    private PinCodeDialog.PinCodeListener onInputParentalLockListener = new PinCodeDialog.PinCodeListener() {
        @Override
        public void onCancel() {
            mContext.finish();
        }

        @Override
        public void onSuccess() {
            mIsHasParentLock = false;
            startAuthTask();
        }
    };
    /**
     * Buttons drawn by the video view: purchase opens package selection for the current content
     * id, the mobile-data confirmation starts playback, and the next button advances one episode.
     */
    private VodDetailVideoView.OnPlayerBtnClickListener mAuthBtnClickListener = new VodDetailVideoView.OnPlayerBtnClickListener() {
        @Override
        public void onAuthBtnClick() {
            ActivityLauncher.startSelectPackage(mContext, mCurrentContentId, "vod", mContentInfo.name);
        }

        @Override
        public void onNetMobileSureClick(boolean isCache) {
            // Persisting the consent makes isNetMobile return false from now on; playback then
            // goes through the ad gate like any other start.
            AppSettings.getInstance().setNetMobile(true);
            if (!isPlayAd()) {
                mHandler.sendEmptyMessage(MSG_PLAY);
            }
        }

        @Override
        public void onPlayNextVideo() {
            playNextVideo();
        }
    };
    private AuthTask mAuthTask;
    private PreViewTask mPreViewTask;
    /**
     * Zero-based position in mEpisodeInfos and mContentIdList; the one-based play sort shown
     * elsewhere is mCurrentIndex + 1.
     */
    private int mCurrentIndex;
    /**
     * Play URLs from the last successful authorization after PlayerUtils.removeH265; initAes
     * searches it for the chosen URL.
     */
    private ArrayList<ElementPlayInfo> mQualityList;
    /**
     * Content ids in the same order as mEpisodeInfos, so an index found in one applies to the
     * other.
     */
    private ArrayList<String> mContentIdList;
    private ArrayList<ElementEpisodeInfo> mEpisodeInfos;
    private VodDetailVideoView mVodPlayer;
    private AdPlayer mAdPlayer;
    private boolean isSkipMiddleAd;
    /**
     * One of "VodStart", "VodMid" or "VodEnd"; it picks the ad slot in isPlayAd and gates
     * MSG_PLAY, which starts the main video only for "VodStart".
     */
    private String adType = "VodStart";
    private boolean playingAd;
    /**
     * Owned by the activity; receives NOT_SUPPORT_AREA and the episode-refresh message, and is
     * also handed to the controller.
     */
    private Handler mActivityHandler;
    private static final int MSG_PLAY = 1;
    private static final int MSG_START_PLAY = 2;
    private static final int MSG_SET_QUALITY = 3;
    private static final int VOD_NOT_PAID = 4;
    private static final int PAUSE_VIDEO = 5;
    /**
     * Public codes are visible to other classes; NOT_SUPPORT_AREA is sent on mActivityHandler, not
     * on mHandler.
     */
    public static final int PLAY_NEXT_VIDEO = 6;
    public static final int MSG_FINISH = 8;
    private static final int AUTH_FAILED = 9;
    private static final int MSG_PLAY_ERROR = 17;
    private static final int MSG_SKIP_POSITION = 18;
    private static final int MSG_PLAY_RESUME = 19;
    public static final int NOT_SUPPORT_AREA = 20;
    private QueryPauseAdInfo queryPauseAdInfo;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY:
                    // Any other ad type leaves this message without effect, so a delayed MSG_PLAY
                    // that follows a mid or end ad does not restart the video here.
                    if (getAdType().equals("VodStart"))
                        startPlay();
                    break;
                case MSG_START_PLAY:
                    // On mobile data without consent, isNetMobile has already shown the prompt;
                    // onNetMobileSureClick later resumes through MSG_PLAY.
                    if (isNetMobile()) {
                        return;
                    }
                    // Registered anew on every start, so the mid-roll callback always switches the
                    // ad type and goes through the same ad gate.
                    mVideoController.setOnMiddleDurationListenerListener(new VodDetailController.OnMiddleDurationListenerListener() {
                        @Override
                        public void onMiddleDurationListener() {
                            setAdType("VodMid");
                            if (!isPlayAd()) {
                                mHandler.sendEmptyMessage(MSG_PLAY);
                            }
                        }
                    });
                    // When isPlayAd started an ad it has already scheduled MSG_PLAY itself, so
                    // only the no-ad case sends it now.
                    if (!isPlayAd()) {
                        mHandler.sendEmptyMessage(MSG_PLAY);
                    }
                    break;
                case MSG_SET_QUALITY:
                    mVideoController.setQuality(mQualityList);
                    break;
                case VOD_NOT_PAID:
                    mVideoController.showAuthNoBuy();
                    break;
                case MSG_PLAY_RESUME:
                    mVodPlayer.resume();
                    break;
                case MSG_PLAY_ERROR:
                    mVideoController.show();
                    mVodPlayer.onError();
                    break;
                case PAUSE_VIDEO:
                    mVodPlayer.pause();
                    break;
                case PLAY_NEXT_VIDEO:
                    playNextVideo();
                    break;
                case AUTH_FAILED:
                    mIsVip = true;
                    // A preview is requested only once per episode and only if the content allows
                    // it; otherwise the purchase prompt is shown.
                    if (mContentInfo.isPreview && !mIsRequsetPreView) {
                        startPreViewTask();
                    } else {
                        mHandler.sendEmptyMessage(VOD_NOT_PAID);
                    }
                    break;
                case MSG_FINISH:
                    mContext.finish();
                    break;
                case MSG_SKIP_POSITION:
                    // parseInt throws on a fractional or non-numeric string, but startPlay parses
                    // the same value before queuing this message.
                    int progress = Integer.parseInt(mPlayProgress) * 1000;
                    mVodPlayer.skipPositionWhenPlay(mPlayUrl, progress);
                    mVodPlayer.start(false, false);
                    mVodPlayer.getCurrentPosition();
                    mVodPlayer.getDuration();
                    break;
            }
        }
    };

    /**
     * Assumes the view already has layout params, which initVideoSize rewrites to the screen width
     * at 16:9.
     */
    public VodPlayer(Activity context, VodDetailVideoView videoView, Handler activityHandler) {
        mContext = context;
        mVodPlayer = videoView;
        mVodPlayer.autoRotate(true);
        mActivityHandler = activityHandler;
        initVideoSize();
    }

    public Activity getActivity() {
        return mContext;
    }

    /**
     * Matches the chosen URL case-insensitively against the quality list and pairs its signCode
     * with "aes128"; with no match the previous key data stays in place.
     */
    private void initAes(String mPlayUrl) {
        for (int i = 0; i < mQualityList.size(); i++) {
            ElementPlayInfo elementPlayInfo = mQualityList.get(i);
            if (elementPlayInfo.playUrl.equalsIgnoreCase(mPlayUrl)) {
                mAuthUrl = elementPlayInfo.signCode;
                mAuthCode = "aes128";
                break;
            }
        }
    }

    /**
     * Runs after initAes, so a non-empty drmCode replaces the code; only a code equal to "drm"
     * also replaces the URL, otherwise the signCode from initAes stays paired with the new code.
     */
    private void initDrm(ReturnDefaultElement element) {
        if (!TextUtils.isEmpty(element.drmCode)) {
            if (element.drmCode.equalsIgnoreCase("drm")) {
                mAuthUrl = element.drmAuthUrl;
            }
            mAuthCode = element.drmCode;
        }
    }

    private void initVideoSize() {
        int screenWidth = PlayerUtils.getScreenWidth(mContext);
        ViewGroup.LayoutParams params = mVodPlayer.getLayoutParams();
        params.width = screenWidth;
        // Integer division: a 1080-pixel-wide screen gives 1080 * 9 / 16 = 607.
        params.height = screenWidth * 9 / 16;
        mVodPlayer.setLayoutParams(params);
    }

    /**
     * True only on mobile data with both the reminder setting and the stored consent off; in that
     * case it also shows the confirmation in the controller as a side effect.
     */
    private boolean isNetMobile() {
        if (PlayerUtils.isMobileNetwork(mContext) && !AppSettings.getInstance().isNetMobileRemind()
                && !AppSettings.getInstance().isNetMobile()) {
            if (mVideoController != null)
                mVideoController.onNetMoBile(false);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the ad path is taken, meaning the caller must not send MSG_PLAY itself;
     * preview playback never shows ads, and mAdPlayer must already be set.
     */
    private boolean isPlayAd() {

        if (mIsRequsetPreView) {
            return false;
        }
        if (AppSettings.getInstance().isAdEnabled() && mContentInfo.isAds.equals("Y")) {

            switch (getAdType()) {
                case "VodStart":
                    mAdPlayer.startPlay(mContentInfo.adStart);
                    break;
                case "VodMid":
                    // The controller can suppress the mid-roll; otherwise the main video is paused
                    // and the ad player copies the current full-screen state.
                    if (!mVideoController.isSkipMiddleAd()) {
                        mHandler.sendEmptyMessage(PAUSE_VIDEO);
                        mAdPlayer.startPlay(mContentInfo.adMiddle);
                        if (getIsPlayerFull())
                            mAdPlayer.fullScreen();
                        else
                            mAdPlayer.exitFullScreen();
                    }
                    break;
                case "VodEnd":

                    mAdPlayer.startPlay(mContentInfo.adEnd);
                    break;
                default:
                    break;
            }
            // Sent for every ad type, including a skipped mid-roll, and is still followed by a
            // true return.
            mHandler.sendEmptyMessageDelayed(MSG_PLAY, 1000);
            return true;
        }
        return false;
    }

    public void playNextVideo() {

        // Advances only for series with more than one episode and a following id; for example,
        // with 3 episodes at index 2, 3 <= 2 fails and the end ad and replay button are shown.
        if (mContentInfo.episodes != null && mContentInfo.episodes.size() > 1 && mCurrentIndex + 1 <= mContentIdList.size() - 1) {
            playEpisode(mContentIdList.get(mCurrentIndex + 1));
        } else {
            playEndAd();
            mVideoController.showRePlayButton();
        }

        mVideoController.unlockScreen();
    }

    private void playEndAd() {
        setAdType("VodEnd");
        if (!isPlayAd()) {
            mHandler.sendEmptyMessage(MSG_PLAY);
        }
    }

    public boolean getIsPlayerFull() {
        return mVodPlayer.isFullScreen();
    }

    public int getDuration() {
        return mVodPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mVodPlayer.getCurrentPosition();
    }

    public boolean getIsVip() {
        return mIsVip;
    }

    public void setOfflineDownloadAuth(String downloadAuth) {
        this.mVideoController.setOfflineDownloadAuth(downloadAuth);
    }

    public void setPlayProgress(String progress, String playSort) {
        mPlayProgress = progress;
        mPlaySort = playSort;
    }

    public void setAdPlayer(AdPlayer adPlayer) {
        mAdPlayer = adPlayer;
    }

    public String getVideoName() {
        return mVideoName;
    }

    /**
     * One-based, so the first episode reports 1.
     */
    public int getPlaySort() {
        return mCurrentIndex + 1;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getCurrentContentId() {
        return mCurrentContentId;
    }

    /**
     * Must run before initPlayerController, and after setPlayProgress if a play sort is passed; it
     * builds the id list, picks the episode and takes over any positive stored progress.
     */
    public void setContentInfo(ElementContentInfo elementContentInfo) {
        mContentInfo = elementContentInfo;
        mContentIdList = new ArrayList<>();
        if (mContentInfo.episodes != null && mContentInfo.episodes.size() > 0) {
            mEpisodeInfos = mContentInfo.episodes;
            for (int i = 0; i < mEpisodeInfos.size(); i++) {
                mContentIdList.add(mEpisodeInfos.get(i).contentId);
            }
            // An explicitly passed play sort wins over the one stored with the content
            int playsort = 1;
            if (mPlaySort != null && !mPlaySort.isEmpty()) {
                playsort = Integer.parseInt(mPlaySort);
            } else {
                if (!mContentInfo.playSort.isEmpty()) {
                    playsort = Integer.parseInt(mContentInfo.playSort);
                }
            }
            // Zero or negative sorts fall back to the first episode.
            if (playsort < 1) playsort = 1;


            if (!mContentInfo.playProgress.isEmpty()) {
                // Drops the fraction so "125.7" becomes "125"; only a positive value replaces
                // progress set by setPlayProgress.
                if (mContentInfo.playProgress.contains("."))
                    mContentInfo.playProgress = mContentInfo.playProgress.substring(0, mContentInfo.playProgress.indexOf("."));

                long playProgress = Long.valueOf(mContentInfo.playProgress);
                if (playProgress > 0)
                    mPlayProgress = mContentInfo.playProgress;

            }
            // When playsort exceeds the episode count, index, name and content id keep their
            // previous values.
            if (mEpisodeInfos != null && mEpisodeInfos.size() >= playsort) {
                mCurrentIndex = playsort - 1;

                if (playsort == 1) {
                    if (mPlaySort != null || !mContentInfo.playSort.isEmpty()) {
                        if (mPlaySort != null && mPlaySort.isEmpty() && mContentInfo.playSort.isEmpty()) {
                            mCurrentIndex = 0;
                        }
                    } else {
                        mCurrentIndex = 0;
                    }
                }
                ElementEpisodeInfo currentEpisodeInfo = mEpisodeInfos.get(mCurrentIndex);
                // The end duration set here is what the end-duration listener in
                // initPlayerController compares against.
                mVodPlayer.setTitleEndDuration(currentEpisodeInfo.titleDuration, currentEpisodeInfo.endDuration);
                mVideoName = currentEpisodeInfo.name;
                mCurrentContentId = currentEpisodeInfo.contentId;
            }
        } else {
            // Single titles use the content's own name and id; mEpisodeInfos stays null, which
            // other methods treat as no series.
            mVideoName = mContentInfo.name;
            mCurrentContentId = mContentInfo.contentId;
            if (!mContentInfo.playProgress.isEmpty()) {
                if (mContentInfo.playProgress.contains("."))
                    mContentInfo.playProgress = mContentInfo.playProgress.substring(0, mContentInfo.playProgress.indexOf("."));

                long playProgress = Long.valueOf(mContentInfo.playProgress);
                if (playProgress > 0)
                    mPlayProgress = mContentInfo.playProgress;
            }
        }

    }

    /**
     * Needs setContentInfo and setAdPlayer to have run; it wires the controller to the view, sets
     * the download button, then either asks for the PIN or authorizes.
     */
    public void initPlayerController() {
        mVideoController = new VodDetailController(mContext);
        // Jump to the end when the remaining time reaches the end credits and a next episode exists
        mVideoController.setOnEndDurationListener(new VodDetailController.onEndDurationListener() {

            @Override
            public void onEndDuration(int currentDuration) {
                // Works in whole seconds: duration 2700000 ms, position 2610000 ms and end
                // duration 90000 ms give 2700 - 2610 == 90, so the player seeks to the end, but
                // only when a next episode exists.
                if ((getDuration() / 1000 - currentDuration / 1000) == mVodPlayer.getEndDuration() / 1000) {
                    if (mCurrentIndex + 1 < mEpisodeInfos.size()) {
                        mVodPlayer.seekTo(getDuration());
                    }
                }
            }
        });
        mVodPlayer.setActivity(mContext);
        mVodPlayer.autoRotate(true)
                .addToPlayerManager()
                .setVideoController(mVideoController)
                .setOnPlayerBtnClickListener(mAuthBtnClickListener);
        mVideoController.setContentId(mContentInfo.contentId, mContext);
        if (mEpisodeInfos != null && mEpisodeInfos.size() > 0) {
            mVideoController.setPlaySort(mCurrentIndex + 1);
        }
        if (mContentInfo.isDownload.equals("N")) {
            ViewVisibility.hide(mVideoController.mDownload);
        }
        // Reflect the local download state on the download button
        VideoInfo toDownloadInfo;
        // The local download record is looked up by the single title's id or the current episode's
        // id; percent 100 or state 3 shows the completed icon and disables the button.
        if (mContentInfo.episodes == null || mContentInfo.episodes.isEmpty()) {
            toDownloadInfo = LitePal.where("assetid=?", mContentInfo.contentId)
                    .findFirst(VideoInfo.class);
        } else {
            String contentId = mContentInfo.episodes.get(mCurrentIndex).contentId;
            toDownloadInfo = LitePal.where("assetid=?", contentId)
                    .findFirst(VideoInfo.class);
        }
        if (toDownloadInfo != null) {
            if (toDownloadInfo.getPercent() == 100 || toDownloadInfo.getState() == 3) {
                mVideoController.mDownload.setImageResource(R.mipmap.download_complete);
                mVideoController.mDownload.setClickable(false);
            } else {
                mVideoController.mDownload.setImageResource(R.mipmap.home_icon_download);
                mVideoController.mDownload.setClickable(true);
            }
        } else {
            mVideoController.mDownload.setImageResource(R.mipmap.home_icon_download);
            mVideoController.mDownload.setClickable(true);
        }
        mVideoController.setContentInfo(mContentInfo, mActivityHandler);
        // On the last episode (index + 1 equal to the count) the next-episode button is hidden.
        if (mEpisodeInfos != null && mCurrentIndex + 1 >= mEpisodeInfos.size()) {
            mVideoController.hideNextEpisodeButton();
        }

        // A PIN is required only when the content is marked locked and the parental lock setting
        // is on.
        if (mContentInfo.isParentLock.equals("Y") && AppSettings.getInstance().isParentLock()) {
            mIsHasParentLock = true;
            showParentalLockView();
        } else {
            startAuthTask();
        }
    }

    /**
     * Cancels running tasks and drops queued messages so a delayed MSG_PLAY or MSG_SKIP_POSITION
     * cannot fire after destruction.
     */
    public void onActivityOnDestroy() {
        stopTask(mAuthTask);
        stopTask(mPreViewTask);
        stopTask(queryPauseAdInfo);
        mHandler.removeCallbacksAndMessages(null);
        if (mVodPlayer == null) {
            return;
        }
        mVodPlayer.stopPlayer();
    }

    public void onActivityPause() {
        if (mVodPlayer == null) {
            return;
        }
        // With mIsVip set and no preview running there is no authorized stream to pause.
        if (mIsVip && !mVodPlayer.isPreView()) {
            return;
        }
        mVodPlayer.pause();
    }

    /**
     * Order matters: mobile-data consent first, then the PIN, then either re-authorization while
     * mIsVip is set or a plain resume.
     */
    public void onActivityResume() {
        if (mVodPlayer == null) {
            return;
        }
        if (isNetMobile()) {
            return;
        }
        if (mIsHasParentLock) {
            showParentalLockView();
            return;
        }
        if (mIsVip) {
            startAuthTask();
        } else {
            mVodPlayer.resume();
        }
    }

    public boolean onBackPress() {
        // Returns true exactly when a controller exists and its onBackPressed returned false.
        if (mVideoController != null && !mVideoController.onBackPressed()) {
            return true;
        }
        return false;
    }

    /**
     * Records the episode being left, then switches only when the id differs; progress resets to
     * zero unless the new episode has a positive stored one, and a new authorization starts.
     */
    public void playEpisode(String aCurrentContentId) {
        RecordManager.getInstance().postRecordWithDevice(mCurrentContentId,
                "vod", mPlayCode, "1");
        if (!mCurrentContentId.equals(aCurrentContentId)) {
            mCurrentContentId = aCurrentContentId;
            mPlayProgress = "0";
            for (int i = 0; i < mContentIdList.size(); i++) {
                if (mCurrentContentId.equals(mContentIdList.get(i))) {
                    mCurrentIndex = i;
                    // The activity is told about the new index before the view and controller are
                    // updated.
                    sendRefreshEpisodeMessage();
                    ElementEpisodeInfo currentEpisodeInfo = mEpisodeInfos.get(i);
                    mVodPlayer.setTitleEndDuration(currentEpisodeInfo.titleDuration, currentEpisodeInfo.endDuration);
                    if (!TextUtils.isEmpty(currentEpisodeInfo.playProgress)
                            && Integer.valueOf(currentEpisodeInfo.playProgress) > 0) {
                        mPlayProgress = currentEpisodeInfo.playProgress;
                    }
                    mVideoName = currentEpisodeInfo.name;
                    mVodPlayer.setTitle(mVideoName);
                    mVodPlayer.setIsVip(mIsVip, "", !mIsVip);
                    mVideoController.setProductInfo(mProductInfo);
                    mVideoController.setPlaySort(mCurrentIndex + 1);
                    if (mContentInfo.isDownload.equals("N")) {
                        ViewVisibility.hide(mVideoController.mDownload);
                    }
                    VideoInfo toDownloadInfo = LitePal.where("assetid=?", mContentInfo.episodes.get(mCurrentIndex).contentId)
                            .findFirst(VideoInfo.class);
                    if (toDownloadInfo != null) {
                        if (toDownloadInfo.getPercent() == 100 || toDownloadInfo.getState() == 3) {
                            mVideoController.mDownload.setImageResource(R.mipmap.download_complete);
                            mVideoController.mDownload.setClickable(false);
                        } else {
                            mVideoController.mDownload.setImageResource(R.mipmap.home_icon_download);
                            mVideoController.mDownload.setClickable(true);
                        }
                    } else {
                        mVideoController.mDownload.setImageResource(R.mipmap.home_icon_download);
                        mVideoController.mDownload.setClickable(true);
                    }
                    mVideoController.setContentInfo(mContentInfo, mActivityHandler);
                }
            }

            if (mEpisodeInfos != null && mCurrentIndex + 1 >= mEpisodeInfos.size()) {
                mVideoController.hideNextEpisodeButton();
            }
            if (mCurrentContentId != null) {
                // Clearing the URL makes a result code 2000 follow the refusal path instead of
                // resuming the old stream, and clearing the preview flag re-enables ads and a
                // preview retry.
                mPlayUrl = "";
                mIsRequsetPreView = false;
                mVodPlayer.pause();
                mVodPlayer.hindPreView();
                mVideoController.showErrorRetry(false);
                startAuthTask();
            }
            // Reset so the next MSG_PLAY passes the gate and a start ad can play for the new
            // episode.
            setAdType("VodStart");
            mVideoController.setContentId(mCurrentContentId, mContext);
        }
    }

    // Tells the activity which episode is now current
    private void sendRefreshEpisodeMessage() {
        Message msg = new Message();
        // Code 3 on the activity's handler, not mHandler's MSG_SET_QUALITY; arg1 carries the
        // zero-based index.
        msg.what = 3;
        msg.arg1 = mCurrentIndex;
        mActivityHandler.sendMessage(msg);
    }

    /**
     * The last matching episode wins; without a match or without episodes the name is left
     * unchanged.
     */
    private void setCurrentName(String currentContentId) {
        if (mEpisodeInfos != null && mEpisodeInfos.size() > 0) {
            for (int i = 0; i < mEpisodeInfos.size(); i++) {
                if (currentContentId.equals(mEpisodeInfos.get(i).contentId)) {
                    mVideoName = mEpisodeInfos.get(i).name;
                }
            }
        }
    }

    /**
     * The dialog is built once and reused on later calls, for example from onActivityResume.
     */
    private void showParentalLockView() {
        if (mParentalLockDialog == null) {
            mParentalLockDialog = new PinCodeDialog(mContext, false, R.layout.vod_input_pin_layout);
            mParentalLockDialog.setOnListener(onInputParentalLockListener);
            mParentalLockDialog.show();
        }
        mParentalLockDialog.show();
    }

    /**
     * Throttled: while less than the limit in minutes has passed since the stored timestamp, for
     * example 5 minutes = 300000 ms, only the heart view is shown and neither authorization nor
     * the pause-ad query runs.
     */
    private void startAuthTask() {
        stopTask(mAuthTask);
        long curTime = new Date().getTime();
        AppSettings.getInstance();
        // Too soon since the last authorization: show the heart view instead
        if (curTime - AppSettings.getPlayAuthTimestamp()
                < AppSettings.getInstance().getPlayerLimitDuration() * 60 * 1000) {
            if (mVideoController != null)
                mVideoController.showHeartView();
            return;
        }
        mAuthTask = new AuthTask();
        mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The pause-ad query is restarted alongside each authorization that is not throttled.
        stopTask(queryPauseAdInfo);
        queryPauseAdInfo = new QueryPauseAdInfo();
        queryPauseAdInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both branches make the view visible; the flag only selects the container mode.
     */
    public void show(boolean fullScreen) {
        if (fullScreen) {
            ViewVisibility.show(mVodPlayer);
            mVodPlayer.setPlayerContainer(true);
        } else {
            ViewVisibility.show(mVodPlayer);
            mVodPlayer.setPlayerContainer(false);
        }

    }

    public void startFullScreen(boolean isFullscreen) {
        if (isFullscreen) {
            mVodPlayer.startFullScreen();
        } else {
            mVodPlayer.stopFullScreen();
        }
    }

    /**
     * Stops any previous stream, then configures URL, title, key data and play sort on both view
     * and controller before starting.
     */
    public void startPlay() {
        mVodPlayer.stopPlayer();
        mVodPlayer.setUrl(mPlayUrl).setTitle(mVideoName).setIsVip(mIsVip, "", !mIsVip);

        mVideoController.setTitle(mVideoName);
        Log.e(">>>>>", "mCurrentIndex2:" + mCurrentIndex);
        mVideoController.setPlaySort(mCurrentIndex + 1);
        mVideoController.setDrmData(mAuthUrl, mAuthCode);
        mVideoController.setProductInfo(mProductInfo);
        mVodPlayer.setDrmData(mAuthUrl, mAuthCode);
        mVodPlayer.start(false, false);
        // Playback is recorded only for authorized, non-preview playback.
        if (!mIsVip) {
            RecordManager.getInstance().setIds(mCurrentContentId, "vod", mPlayCode);
        }
        // Any positive progress schedules a seek 200 ms after start; "30" gives 3000 > 0.
        if (!TextUtils.isEmpty(mPlayProgress) && Integer.parseInt(mPlayProgress) * 100 > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_SKIP_POSITION, 200);
        }
    }

    private void startPreViewTask() {
        stopTask(mPreViewTask);
        mPreViewTask = new PreViewTask();
        mPreViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only a RUNNING task is cancelled with interruption; pending or finished tasks are left
     * alone, and AsyncTask does not call onPostExecute after cancellation.
     */
    private void stopTask(AsyncTask task) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    public String getPlayCode() {
        return mPlayCode;
    }

    /**
     * Requests authorization for the current content id off the main thread; onPostExecute turns
     * the result into mHandler messages.
     */
    private class AuthTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            if (isCancelled()) return null;
            APIXMediaPlay apiXMediaPlay = new APIXMediaPlay();
            return apiXMediaPlay.playAuth(mCurrentContentId, "vod", "");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            if (isCancelled()) return;
            if (mVideoController != null) {
                mVideoController.setPlayId(mCurrentContentId);
            }
            if (element != null) {
                // When the shared error handler has dealt with the code, nothing else happens
                // here.
                boolean errorHandled = ErrorDialogHandler.handleErrorCode(mContext, element.resultCode);
                if (errorHandled) {
                    return;
                }
                switch (element.resultCode) {
                    case 0:
                        // A success without URLs is treated as a playback error.
                        if (element.playUrlList != null && !element.playUrlList.isEmpty()) {
                            mIsVip = false;
                            mIsRequsetPreView = false;
                            mPlayCode = element.playCode;
                            mQualityList = PlayerUtils.removeH265(element.playUrlList);
                            mPlayUrl = PlayerUtils.selectPlayUrl(mQualityList);
                            AppSettings.getInstance();
                            AppSettings.resetPlayAuthTimestamp();
                            setCurrentName(mCurrentContentId);
                            initAes(mPlayUrl);
                            initDrm(element);
                            // Ads get the one-based episode number for series and the passed play
                            // sort for single titles.
                            mAdPlayer.setContentParameterS(mCurrentContentId, mEpisodeInfos != null ? String.valueOf(mCurrentIndex + 1) : mPlaySort, "vod", mVideoName);
                            mVodPlayer.hindPreView();
                            // Both messages go to the same handler in order, so the quality list
                            // reaches the controller before playback starts.
                            mHandler.sendEmptyMessage(MSG_SET_QUALITY);
                            mHandler.sendEmptyMessage(MSG_START_PLAY);
                        } else {
                            if (mVodPlayer.isPlaying()) {
                                mHandler.sendEmptyMessage(PAUSE_VIDEO);
                            }
                            mHandler.sendEmptyMessage(MSG_PLAY_ERROR);
                        }
                        break;
                    case 2000:
                        // Without a held URL this falls into the refusal path (preview or
                        // purchase); with one from an earlier authorization it just resumes.
                        if (mPlayUrl.isEmpty()) {
                            if (mVodPlayer.isPlaying()) {
                                mHandler.sendEmptyMessage(PAUSE_VIDEO);
                            }
                            mHandler.sendEmptyMessage(AUTH_FAILED);
                        } else {
                            mHandler.sendEmptyMessage(MSG_PLAY_RESUME);
                        }
                        break;
                    case 1051:
                        // Marks playback as unauthorized, shows the area message in the view and
                        // notifies the activity.
                        mIsVip = true;
                        mVodPlayer.showAreaNoSupport();
                        mActivityHandler.sendEmptyMessage(NOT_SUPPORT_AREA);
                        break;
                    case 1054:
                        // Only shows the conflict message; nothing is paused here.
                        mVodPlayer.showDeviceConflict();
                        break;
                    default:
                        if (mVodPlayer.isPlaying()) {
                            mHandler.sendEmptyMessage(PAUSE_VIDEO);
                        }
                        mHandler.sendEmptyMessage(MSG_PLAY_ERROR);
                        break;
                }
            } else {
                if (mVodPlayer.isPlaying()) {
                    mHandler.sendEmptyMessage(PAUSE_VIDEO);
                }
                mHandler.sendEmptyMessage(MSG_PLAY_ERROR);
            }
        }
    }

    /**
     * Same authorization call in preview mode; it does not check for cancellation.
     */
    private class PreViewTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaPlay apiXMediaPlay = new APIXMediaPlay();
            return apiXMediaPlay.playAuth(mCurrentContentId, "vod", "preview");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement element) {
            if (element != null) {
                boolean errorHandled = ErrorDialogHandler.handleErrorCode(mContext, element.resultCode);
                if (errorHandled) {
                    return;
                }
                // Set even when the request fails, so AUTH_FAILED will not ask for a preview again
                // and ads stay off.
                mIsRequsetPreView = true;
                if (element.resultCode == 0) {
                    if (element.playUrlList != null && !element.playUrlList.isEmpty()) {
                        int preViewDuration = AppSettings.getInstance().getVodDuration();
                        Logger.logDebug(TAG, "duration: " + preViewDuration);
                        mVodPlayer.setIsPreView(mIsRequsetPreView).setVodPreViewDuration(preViewDuration);
                        // Unlike the full authorization, mQualityList is not updated, and the key
                        // lookup scans the unfiltered URL list.
                        mPlayUrl = PlayerUtils.selectPlayUrl(PlayerUtils.removeH265(element.playUrlList));
                        for (int i = 0; i < element.playUrlList.size(); i++) {
                            ElementPlayInfo elementPlayInfo = element.playUrlList.get(i);
                            if (elementPlayInfo.playUrl.equalsIgnoreCase(mPlayUrl)) {
                                mAuthUrl = elementPlayInfo.signCode;
                                mAuthCode = "aes128";
                                break;
                            }
                        }

                        initDrm(element);
                        // Because the preview flag disables ads, MSG_START_PLAY sends MSG_PLAY at
                        // once, which starts playback while the ad type is "VodStart".
                        mHandler.sendEmptyMessage(MSG_START_PLAY);
                    } else {
                        mHandler.sendEmptyMessage(VOD_NOT_PAID);
                    }
                } else {
                    mHandler.sendEmptyMessage(VOD_NOT_PAID);
                }
            } else {
                mHandler.sendEmptyMessage(VOD_NOT_PAID);
            }
        }
    }

    /**
     * Fetches the "VodPause" ad slot and hands the first material's image and link URLs to the
     * controller; it stops on any missing level or an empty image URL, while an empty link is
     * passed through.
     */
    private class QueryPauseAdInfo extends AsyncTask<Void, Void, ReturnADElement> {

        @Override
        protected ReturnADElement doInBackground(Void... voids) {
            ADApi adApi = new ADApi();
            return adApi.queryAdsByAdsense("VodPause");
        }

        @Override
        protected void onPostExecute(ReturnADElement returnADElement) {
            if (returnADElement == null) {
                return;
            }
            ElementADInfo elementADInfo = returnADElement.adDetail;
            if (elementADInfo == null)
                return;
            ArrayList<ElementMaterialsInfo> elementMaterialsInfos = elementADInfo.materials;
            if (elementMaterialsInfos == null) {
                return;
            }
            if (elementMaterialsInfos.size() > 0) {
                ElementMaterialsInfo elementMaterialsInfo = elementMaterialsInfos.get(0);
                String adLinkUrl = elementMaterialsInfo.linkUrl;
                String adImgUrl = elementMaterialsInfo.url;
                if (TextUtils.isEmpty(adImgUrl)) {
                    return;
                }
                mVideoController.refreshPauseAd(adImgUrl, adLinkUrl);
            }
        }
    }
}
