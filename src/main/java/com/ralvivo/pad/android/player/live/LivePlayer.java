/*
 * Drives live-channel playback on a LiveDetailVideoView with a LiveFullController, and switches it
 * to catch-up, time-shift or a buy view. A channel enters through setChannelInfo or refreshInfo,
 * which call startPlay(boolean); that either shows the parental-lock dialog or posts a runnable
 * that waits for the network and then calls playAuth. playAuth plays an already known URL, or runs
 * ContentTask, whose channel details lead through getPlayUrl to PlayAuthTask, which picks a
 * stream, sets DRM data and plays it through startPlay(). A private handler refreshes the
 * programme text every 2 s outside catch-up, and integer messages go to the owner's handler at
 * each mode change.
 */
package com.ralvivo.pad.android.player.live;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;

import app.playback.HeartBeatManager;
import app.playback.PlayerUtils;
import app.playback.RecordManager;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.BaseVideoController;
import com.ralvivo.pad.android.receiver.PowerKeyReceiver;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ChannelScheduleState;
import com.ralvivo.pad.android.utils.EpgManager;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.NetworkChangeMonitor;
import com.tellato.xmedia.acpi.APIXMediaLive;
import com.tellato.xmedia.acpi.APIXMediaPlay;
import com.tellato.xmedia.elements.ElementChannelInfo;
import com.tellato.xmedia.elements.ElementPlayInfo;
import com.tellato.xmedia.elements.ElementScheduleInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import app.vod.detail.PinCodeDialog;

import java.util.ArrayList;
import java.util.Date;

import app.epg.EpgViewModel;

import org.greenrobot.eventbus.EventBus;

/**
 * 直播播放器封装
 */
public class LivePlayer {
	private static final String TAG = "LivePlayer";
	private LiveDetailVideoView mPlayer;
	private LiveFullController mLiveController;
	private ComponentActivity mActivity;
	/**
	 * Schedule id of the current channel; while it is empty startPlay(boolean) does nothing, and
	 * it keys the content query, play auth and play records.
	 */
	private String mContentId = "";
	private String mChannelId = "";
	/**
	 * Set from a successful play auth and cleared by each new auth request; stopPlay(true) reports
	 * nothing while it is empty.
	 */
	private String mPlayCode = "";
	private String mAuthUrl = "";
	private String mAuthCode = "";
	/**
	 * URL handed to the player; while it is empty playAuth re-queries the content instead of
	 * playing directly.
	 */
	private String mPlayUrl = "";
	/**
	 * Set by startPlay(boolean) and read by playAuth, where true forces a fresh content query even
	 * when mPlayUrl is set.
	 */
	private boolean mIsSwitch = false;
	private boolean mIsVip = false;
	private boolean mNeedPaid = false;
	private boolean mHasParentalLock = false;
	/**
	 * True while the buy view for catch-up or time-shift is up; it also forces a content query in
	 * playAuth and selects the "timeshift" package type.
	 */
	private boolean mIsBuyCatchUp = false;
	private PlayAuthTask mAuthTask;
	private ContentTask mContentTask;
	/**
	 * Live URL chosen by the last successful auth, restored by resetPlayer when leaving catch-up
	 * or time-shift.
	 */
	protected String mDefaultLiveUrl;
	private ElementChannelInfo mChannelInfo;
	private TextView mChannelName;
	private TextView mChannelDes;
	private static final int REFRESH_EPG = 1001;
	private PinCodeDialog mParentalLockDialog;
	/**
	 * Owner's handler; it runs mCheckNetRunnable and receives the integer messages sent at mode
	 * changes.
	 */
	private Handler mMainHandler;

	public LivePlayer(ComponentActivity activity, View v, Handler handler) {
		mActivity = activity;
		mMainHandler = handler;
		mPlayer = (LiveDetailVideoView) v;
	}

	public LiveFullController getPlayerController() {
		return mLiveController;
	}

	public boolean isPlaying() {
		if (mPlayer == null)
			return false;
		return mPlayer.isPlaying();
	}

	/**
	 * 已有播放地址时直接播放，否则重新查询直播内容
	 */
	public void playAuth() {
		// A channel switch, a pending buy or an unknown URL each need a fresh content query, which
		// rechecks the parental lock and redoes play auth; both flags are cleared first so a later
		// call can play a known URL directly.
		if (mIsBuyCatchUp || mIsSwitch || mPlayUrl.isEmpty() || mPlayer == null) {
			mIsBuyCatchUp = false;
			mIsSwitch = false;
			mPlayer.stopPlayer();
			startQuestContent();
		} else {
			startPlay();
		}
	}

	public void refreshInfo(ElementChannelInfo info) {
		// Records the previous content, since mContentId and mPlayCode still hold the old channel
		// at this point.
		RecordManager.getInstance().postRecordWithDevice(mContentId, "live", mPlayCode, "1");
		mChannelInfo = info;
		mChannelId = mChannelInfo.channelId;
		mContentId = mChannelInfo.scheduleId;
		// refreshEpgName writes into the text views set by setChannelInfo, so setChannelInfo must
		// have been called first.
		refreshEpgName();
		mPlayUrl = "";
		mIsBuyCatchUp = false;
		// The new channel's details say whether it is locked.
		mHasParentalLock = false;
		// Passing true makes playAuth query the new content; with mPlayUrl cleared it would do so
		// anyway.
		startPlay(true);
		mPlayer.setProgress(0);
		mPlayer.setIsPreView(false);
		mPlayer.hindPreView();
		if (mLiveController == null)
			initPlayerControler();
		mLiveController.switchLiveStatus("live");
	}

	public void releasePlayer() {
		// Stops the EPG refresh loop so it does not keep running after the player is released.
		handler.removeMessages(REFRESH_EPG);
		if (mPlayer != null) {
			mPlayer.release();
			RecordManager.getInstance().postRecordWithDevice(mContentId, "live", mPlayCode, "1");
			HeartBeatManager.getInstance().stop();
		}
	}

	public void resetPlayer() {
		mPlayer.stopPlayer();
		// Back to live with the URL saved by the last auth; startPlay(false) then plays it
		// directly unless mIsBuyCatchUp or the parental lock sends it elsewhere.
		mPlayUrl = mDefaultLiveUrl;
		mLiveController.switchLiveStatus("live");
		startPlay(false);
		mPlayer.setProgress(0);
		mMainHandler.sendEmptyMessage(2);
		// Restarts the EPG refresh loop, which stops in catch-up; removing first keeps a single
		// pending message.
		handler.removeMessages(REFRESH_EPG);
		handler.sendEmptyMessage(REFRESH_EPG);
	}

	public void setChannelInfo(ElementChannelInfo channelInfo, View channelName, View channelDes) {
		mChannelName = (TextView) channelName;
		mChannelDes = (TextView) channelDes;
		mChannelInfo = channelInfo;
		mChannelId = mChannelInfo.channelId;
		mContentId = mChannelInfo.scheduleId;
		mChannelName.setText(channelInfo.channelName);
		refreshEpgName();
		startPlay(false);
		// 2s一次节目更新
		handler.removeMessages(REFRESH_EPG);
		handler.sendEmptyMessage(REFRESH_EPG);
	}

	/**
	 * 开始播放，有父母锁时先弹出输入框，否则等待网络可用后鉴权播放
	 */
	public void startPlay(boolean isSwitch) {
		if (TextUtils.isEmpty(mContentId))
			return;
		mIsSwitch = isSwitch;
		// The lock check comes before the network poll, so a locked channel reaches play auth only
		// after the PIN dialog succeeds.
		if (mHasParentalLock) {
			sendShowLock();
		} else {
			// Removing first keeps only one poll running when startPlay is called repeatedly.
			mMainHandler.removeCallbacks(mCheckNetRunnable);
			mMainHandler.post(mCheckNetRunnable);

		}
	}

	/**
	 * 时移|回看
	 * 
	 * @param url
	 * @param drmAuthUrl
	 * @param drmCode
	 */
	public void startPlayCatchUp(String url, String drmAuthUrl, String drmCode, boolean isBuy) {
		// A buy request proceeds without a URL; a plain catch-up with no URL does nothing.
		if (!isBuy && url.isEmpty())
			return;
		// Stored before the mobile-network check so that onNetMobileSureClick can resume the same
		// request.
		mIsBuyCatchUp = isBuy;
		if (isNetMobile()) {
			return;
		}
		if (isBuy) {
			mMainHandler.sendEmptyMessage(3);
			mPlayer.setProgress(0);
			mPlayer.stopPlayer();
			mPlayer.showBuyView(true);
		} else {
			mLiveController.setDrmData(drmAuthUrl, drmCode);
			mPlayer.setDrmData(drmAuthUrl, drmCode);
			// Catch-up freezes the EPG text: the loop is stopped here, and the handler also skips
			// it while the status is catchup.
			handler.removeMessages(REFRESH_EPG);
			mLiveController.switchLiveStatus("catchup");
			mMainHandler.sendEmptyMessage(3);
			mPlayUrl = url;
			mPlayer.setProgress(0);
			mPlayer.stopPlayer();
			mPlayer.setUrl(mPlayUrl);
			mPlayer.start(false);
		}

	}

	/**
	 * 停止播放
	 * 
	 * @param stopRecord
	 *            false表示只停止打点，true表示停止播放并上报停播状态
	 */
	public void stopPlay(boolean stopRecord) {
		// Running tasks and the network poll are cancelled so their results cannot restart playback after the stop.
		if (mAuthTask != null && mAuthTask.getStatus() == AsyncTask.Status.RUNNING)
			mAuthTask.cancel(true);
		if (mContentTask != null && mContentTask.getStatus() == AsyncTask.Status.RUNNING)
			mContentTask.cancel(true);
		mMainHandler.removeCallbacks(mCheckNetRunnable);
		mPlayer.stopPlayer();
		if (stopRecord) {
			if (mParentalLockDialog != null)
				mParentalLockDialog.dismiss();
			// Without a play code nothing was authorized, so no stop record or heartbeat stop is
			// sent and the method ends here.
			if (mPlayCode.isEmpty())
				return;
			RecordManager.getInstance().postRecordWithDevice(mContentId, "live", mPlayCode, "1");
			PowerKeyReceiver.setPlayingInfo(mContentId, "live", mPlayCode);
			HeartBeatManager.getInstance().stop();
		} else {
			// Only the periodic record ticks are cancelled; mPlayCode is left as it is.
			RecordManager.getInstance().cancelTicks();
		}
		if (mNeedPaid)
			RecordManager.getInstance().postStartRecord(mContentId, "live", mPlayCode);
	}

	/**
	 * Cancels the two tasks but, unlike stopPlay, leaves the network poll and the player running.
	 */
	public void stopTask() {
		if (mAuthTask != null && mAuthTask.getStatus() == AsyncTask.Status.RUNNING)
			mAuthTask.cancel(true);
		if (mContentTask != null && mContentTask.getStatus() == AsyncTask.Status.RUNNING)
			mContentTask.cancel(true);
	}

	/**
	 * 检查网络，如果是运营商网络，弹出是否继续播放的提示，如果设定了继续播放，则更新处理
	 * 
	 * @return true接管播放，false全权转交播放器
	 */
	private boolean isNetMobile() {
		// Returns true, after showing the player's mobile-network prompt, only on a mobile network
		// when neither the reminder setting nor the allow-mobile setting is on; callers then stop,
		// and onNetMobileSureClick resumes.
		if (PlayerUtils.isMobileNetwork(mActivity)) {
			if (!AppSettings.getInstance().isNetMobileRemind() && !AppSettings.getInstance().isNetMobile()) {
				mPlayer.onNetMobile(false);
				return true;
			}
		}

		return false;
	}

	private void getPlayUrl() {
		// Also reached straight from the PIN dialog's success, so the controller is bound here
		// before each auth request.
		initPlayerControler();
		mPlayer.setTitle(mChannelInfo.channelName);
		mLiveController.setTitle(mChannelInfo.channelName);
		startQuestPlayUrl();
	}

	private void initAuthUrl(ArrayList<ElementPlayInfo> playInfoList, String playUrl) {
		// The first entry whose URL matches case-insensitively supplies its sign code as auth URL
		// with the "aes128" code; with no match the previous values stay.
		for (int i = 0; i < playInfoList.size(); i++) {
			ElementPlayInfo playInfo = playInfoList.get(i);
			if (playInfo.playUrl.equalsIgnoreCase(playUrl)) {
				mAuthUrl = playInfo.signCode;
				mAuthCode = "aes128";
				return;
			}
		}
	}

	private void initDrm(ReturnDefaultElement r) {
		// Runs after initAuthUrl, so a non-empty drmCode from the auth response overrides the
		// code, and a "drm" code also replaces the URL; e.g. drmCode "drm" gives mAuthUrl =
		// drmAuthUrl and mAuthCode = "drm".
		if (!TextUtils.isEmpty(r.drmCode)) {
			if (r.drmCode.equalsIgnoreCase("drm")) {
				mAuthUrl = r.drmAuthUrl;
			}
			mAuthCode = r.drmCode;
		}
	}

	private void initPlayerControler() {
		// The controller is created once and reused; its content, listener and player binding are
		// refreshed on every call.
		if (mLiveController == null)
			mLiveController = new LiveFullController(mActivity);
		mLiveController.setContentId(mContentId, mChannelId, (AppCompatActivity) mActivity);
		mLiveController.setContentInfo(mChannelInfo, mMainHandler);
		mLiveController.setOnCloseTimeShitListener(onCloseTimeShitListener);
		mPlayer.autoRotate(false)
				.addToPlayerManager()
				.setVideoController(mLiveController)
				.setAuthBtnClickListener(mAuthBtnClickListener);
		mPlayer.setIsLive(true);
		mPlayer.setActivity(mActivity);
	}

	private void refreshEpgName() {
		// 直播频道节目信息
		ElementScheduleInfo schedule = EpgManager.getInstance().getCurrentSchedule(mChannelId);
		// Without a current schedule both lines are cleared rather than left showing the previous
		// programme.
		if (schedule != null) {
			mChannelName.setText(schedule.scheduleName);
			mChannelDes.setText(schedule.startTime + " " + schedule.description);
		} else {
			mChannelName.setText("");
			mChannelDes.setText("");
		}
	}

	/**
	 * 如果有网，鉴权播放
	 * 如果没网，每秒检测一次网络
	 */
	private Runnable mCheckNetRunnable = new Runnable() {

		@Override
		public void run() {
			// Reposts itself every 1000 ms until connected, so each startPlay(boolean) leads to
			// one playAuth once the network is back.
			if (NetworkChangeMonitor.getInstance().isConnected()) {
				playAuth();
			} else {
				mMainHandler.postDelayed(mCheckNetRunnable, 1000L);
			}
		}
	};

	/**
	 * 播放器内部按钮点击触发
	 */
	private LiveDetailVideoView.AuthBtnClickListener mAuthBtnClickListener = new LiveDetailVideoView.AuthBtnClickListener() {

		@Override
		public void onBtnClick(int id) {
			// Opens package selection, typed "timeshift" when the buy view came from catch-up or
			// time-shift, else "live".
			ActivityLauncher.
					startSelectPackage(mActivity, mContentId, mIsBuyCatchUp ? "timeshift" : "live", mChannelInfo.channelName);
		}

		@Override
		public void onCompletion() {
			// In catch-up, completion returns to live only when no next programme can be caught
			// up.
			if (mLiveController.getCurrentStatus().equals("catchup")) {
				if (!EpgViewModel.getInstance(mActivity).playNextCatchUp())
					resetPlayer();
			}

		}

		@Override
		public void onNetMobileSureClick(boolean isSure) {
			// Storing consent makes the next isNetMobile check return false, so the resumed call
			// goes on to play.
			AppSettings.getInstance().setNetMobile(Boolean.TRUE);
			// Resumes catch-up with the stored URL, auth data and buy flag, or live otherwise.
			if (mLiveController.getCurrentStatus().equals("catchup")) {
				startPlayCatchUp(mPlayUrl, mAuthUrl, mAuthCode, mIsBuyCatchUp);
			} else {
				startPlay();
			}
		}
	};

	/**
	 * 时移相关的回调
	 */
	private LiveFullController.OnCloseTimeShitListener onCloseTimeShitListener = new LiveFullController.OnCloseTimeShitListener() {

		@Override
		public void onCloseTimeShift() {
			resetPlayer();
		}

		@Override
		public void onBuyTimeShift() {
			// Same steps as the buy branch of startPlayCatchUp, including message 3 to the owner.
			mIsBuyCatchUp = true;
			mPlayer.setProgress(0);
			mPlayer.stopPlayer();
			mPlayer.showBuyView(true);
			mMainHandler.sendEmptyMessage(3);
		}

		@Override
		public void onSwipeScreen(BaseVideoController.SwipeDirection direction) {
			// Left sends 9 and right sends 8 to the owner's handler; any other direction is
			// ignored.
			switch (direction) {
			case left:
				mMainHandler.sendEmptyMessage(9);
				break;
			case right:
				mMainHandler.sendEmptyMessage(8);
				break;
			default:
				return;
			}
		}

		@Override
		public void onPlayTimeShift(String url) {
			if (url.isEmpty())
				return;
			// Time-shift keeps the EPG loop running, since the handler skips it only for catchup;
			// no DRM data is set here, so the last values stay.
			mLiveController.switchLiveStatus("timeshift");
			mPlayUrl = url;
			mPlayer.setProgress(0);
			mPlayer.stopPlayer();
			mPlayer.setUrl(mPlayUrl);
			mPlayer.start(false);
			mMainHandler.sendEmptyMessage(3);
		}
	};

	/**
	 * 直播内容查询
	 *
	 */
	private class ContentTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

		@Override
		protected ReturnDefaultElement doInBackground(Void... params) {
			// A task cancelled before it starts skips the network query.
			if (isCancelled()) {
				return null;
			}

			ReturnDefaultElement returnInfo = new APIXMediaLive().queryContentDetailInfo(mContentId);
			return returnInfo != null ? returnInfo : null;
		}

		@Override
		protected void onPostExecute(ReturnDefaultElement returnInfo) {
			if (returnInfo == null) {
				return;
			}
			// Error codes that ErrorDialogHandler handles end the flow here.
			if (ErrorDialogHandler.handleErrorCode(mActivity, returnInfo.resultCode)) {
				return;
			}
			// Without channel details nothing happens, so playback stays stopped.
			if (returnInfo != null && returnInfo.channel != null) {
				mChannelInfo = returnInfo.channel;
				ChannelScheduleState state = new ChannelScheduleState();
				state.setChannelInfo(mChannelInfo);
				// Posts the fresh channel details on the EventBus for any subscribers.
				EventBus.getDefault().post(state);
				// The lock applies only when isParentLock is exactly "Y"; the flag is kept so
				// later startPlay calls show the PIN dialog too.
				mHasParentalLock = returnInfo.channel.isParentLock.equals("Y");
				if (mHasParentalLock) {
					sendShowLock();
				} else {
					getPlayUrl();
				}
				super.onPostExecute(returnInfo);
			}
		}
	}

	private void startQuestContent() {
		// Cancelling a running query keeps only the latest result acting on the player.
		if (mContentTask != null && mContentTask.getStatus() == AsyncTask.Status.RUNNING)
			mContentTask.cancel(true);
		mContentTask = new ContentTask();
		mContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 播放地址换取任务
	 *
	 */
	private class PlayAuthTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

		@Override
		protected ReturnDefaultElement doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			ReturnDefaultElement returnInfo = new APIXMediaPlay().playAuth(mContentId, "live", "");
			return returnInfo;
		}

		@Override
		protected void onPostExecute(ReturnDefaultElement result) {
			if (isCancelled() || result == null) {
				return;
			}
			if (ErrorDialogHandler.handleErrorCode(mActivity, result.resultCode)) {
				return;
			}
			// Only 0 reaches the play path below. 1009 and 2000 mark the content as VIP and show the
			// not-bought view, 1051 shows the area view, and any other code just stops playback.
			switch (result.resultCode) {
			case 0:
				break;
			case 1009:
			case 2000:
				// 未购买
				mIsVip = true;
				mPlayer.stopPlayer();
				mLiveController.showAuthNoBuy();
				return;
			case 1051:
				mPlayer.stopPlayer();
				mPlayer.showAreaNoSupport();
				return;
			default:
				mPlayer.stopPlayer();
				return;
			}

			mIsVip = false;
			mPlayer.hindPreView();
			mPlayer.setIsPreView(false);
			// An empty list leaves mPlayUrl empty, so a later playAuth queries again.
			if (result.playUrlList == null || result.playUrlList.isEmpty())
				return;
			// H.265 entries are removed before the URL is chosen and before the quality list
			// reaches the controller.
			ArrayList<ElementPlayInfo> playUrlList = PlayerUtils.removeH265(result.playUrlList);
			mPlayUrl = PlayerUtils.selectPlayUrl(playUrlList);
			// Saved so resetPlayer can return to this stream after catch-up or time-shift.
			mDefaultLiveUrl = mPlayUrl;
			mLiveController.setQuality(playUrlList);
			if (TextUtils.isEmpty(mPlayUrl))
				return;

			// The play code and record ids are set only once a URL exists.
			mPlayCode = result.playCode;
			// The timestamp that startQuestPlayUrl compares against is reset after each successful
			// auth.
			AppSettings.getInstance().resetPlayAuthTimestamp();
			RecordManager.getInstance().setIds(mContentId, "live", mPlayCode);
			// Any exception from the DRM setup or playback start is caught and dropped, so the
			// task then ends without playing.
			try {
				initAuthUrl(playUrlList, mPlayUrl);
				initDrm(result);
				mLiveController.setDrmData(mAuthUrl, mAuthCode);
				mPlayer.setDrmData(mAuthUrl, mAuthCode);
				startPlay();
			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 开始播放，鉴权
	 */
	private void startQuestPlayUrl() {
		if (mAuthTask != null && mAuthTask.getStatus() == AsyncTask.Status.RUNNING)
			mAuthTask.cancel(true);
		// 每次开始任务，先置空播放码和地址
		mPlayCode = "";
		mPlayUrl = "";
		// 距上次鉴权未超过限制时长时，只显示提示，不再鉴权
		if (new Date().getTime() - AppSettings.getInstance().getPlayAuthTimestamp() < AppSettings.getInstance().getPlayerLimitDuration() * 60 * 1000) {
			// For example, a limit of 5 gives a 5 * 60 * 1000 = 300000 ms window; inside it only
			// the heart view shows, and mPlayCode and mPlayUrl stay empty.
			if (mLiveController != null)
				mLiveController.showHeartView();
			return;
		}
		mAuthTask = new PlayAuthTask();
		mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private PinCodeDialog.PinCodeListener onInputParentalLockListener = new PinCodeDialog.PinCodeListener() {

		@Override
		public void onSuccess() {
			// Unlocking clears the flag for this channel and skips the content query, going
			// straight to play auth.
			mHasParentalLock = false;
			getPlayUrl();
		}

		// Cancelling leaves the lock set and nothing playing until startPlay is called again.
		@Override
		public void onCancel() {

		}

	};

	// 弹出父母锁
	private void sendShowLock() {
		// The dialog is created on the first call and shown on every call.
		if (mParentalLockDialog == null) {
			mParentalLockDialog = new PinCodeDialog(mActivity, false, R.layout.vod_input_pin_layout);
			mParentalLockDialog.setOnListener(onInputParentalLockListener);
		}
		mParentalLockDialog.show(); // 弹出框
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Outside catch-up the text is refreshed and the next refresh scheduled 2000 ms later;
			// in catch-up the loop ends until resetPlayer or setChannelInfo sends the message
			// again.
			case REFRESH_EPG:
				// 回看时不刷新EPG
				if (mLiveController != null && mLiveController.getCurrentStatus().equals("catchup"))
					break;
				refreshEpgName();
				handler.sendEmptyMessageDelayed(REFRESH_EPG, 2000);
			}
		}
	};

	private void startPlay() {
		// Stops here on an unconfirmed mobile network; onNetMobileSureClick calls back in.
		if (isNetMobile()) {
			return;
		}
		if (mLiveController != null) {
			mLiveController.showErrorRetry(false);
			// Message 2 goes to the owner only when starting live, not in catch-up or time-shift.
			if (mLiveController.getCurrentStatus().equals("live")) {
				mMainHandler.sendEmptyMessage(2);
			}
		}
		mPlayer.setUrl(mPlayUrl);
		// Passes the VIP flag from the last auth together with the content id.
		mPlayer.setIsVip(mIsVip, "", mContentId, false);
		mPlayer.start(false);
	}

}
