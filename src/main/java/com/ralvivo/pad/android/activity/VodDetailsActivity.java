/*
 * Shows one video-on-demand title: it fetches the title's details in the background, then builds
 * the episode, detail, download, section and screenshot panels around a main player and an ad
 * player. A single Handler receives messages from the players, panels and dialogs and routes each
 * to the matching player or panel call. Lifecycle callbacks pause and resume whichever player is
 * active, and they save the watch position and post playback records. Users who are not signed in
 * get a login prompt instead, and loading starts once they return signed in.
 */
package com.ralvivo.pad.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.download.DownloadActivity;
import com.ralvivo.pad.android.player.ad.AdPlayer;
import com.ralvivo.pad.android.player.ad.AdVideoView;
import com.ralvivo.pad.android.player.vod.VodDetailVideoView;
import com.ralvivo.pad.android.player.vod.VodPlayer;
import com.ralvivo.pad.android.receiver.HomeKeyReceiver;
import com.ralvivo.pad.android.receiver.PowerKeyReceiver;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import app.vod.detail.LoginDialog;
import app.vod.detail.ScreenshotsPanel;
import app.vod.detail.VodDetailView;
import app.vod.detail.VodEpisodesDialog;
import app.vod.detail.VodEpisodesPanel;
import app.vod.detail.VodSectionsView;

import app.download.VodDownloadController;

import java.util.ArrayList;

import app.playback.HeartBeatManager;
import app.playback.RecordManager;
import app.playback.ViewUtils;

public class VodDetailsActivity extends BaseActivity {

	/**
	 * Static so the handler's message 7 can read it; it is set in onPause and cleared in onResume.
	 */
	public static boolean isPaused = false;
	private final String tag = this.getClass().getSimpleName();

	/**
	 * Filled from the launching Intent. A missing extra makes this and the next two fields null,
	 * because getStringExtra returns null and overwrites these initial values.
	 */
	private String contentId = "";
	private String playProgress = "0";
	private String playSort = "";

	private DrawerLayout rootView;
	private VodDetailView contentPanel;
	private VodSectionsView bottomPanel;
	private VodDownloadController sidePanel;
	private ScreenshotsPanel screenshotsPanel;
	private VodEpisodesDialog episodeDialog;
	private VodEpisodesPanel episodesPanel;

	/**
	 * The content task sets loadFailed when the request or its result fails and dataLoaded when it
	 * succeeds; onBackPressed reads both to decide whether the players get a chance to consume
	 * Back.
	 */
	private boolean loadFailed = false;
	private boolean dataLoaded = false;
	/**
	 * Set while the login prompt is showing, so that the next onResume re-checks sign-in instead
	 * of resuming a player.
	 */
	private boolean notSignedInShown = false;
	private ElementContentInfo contentInfo;
	private ImageView notLoginBg;
	private LoginDialog loginDialog;

	/**
	 * Captured in onPause from the player and read later by saveWatchHistory on its own thread.
	 */
	private int lastDuration = 0;
	private int currentPosition = 0;

	private VodPlayer vodPlayer;
	private AdPlayer adPlayer;

	private APIXMediaVod vodApi;
	private ContentDetailTask contentDetailTask;

	private String productId;

	@SuppressLint("HandlerLeak")
	private Handler playerHandler = new Handler()// Handle messages from Player,
													// adPlayer, contentDetail
													// task etc
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 2 plays an episode named by obj, 3 and 8 select an index given in arg1, 4
			// opens the episode dialog, 9 advances to the next episode, 20 stops trailers, 5 and 6
			// hand control back from the ad player, and 7 pauses the main player.
			switch (msg.what)
			{
				case 2:// play the chosen episode
					String changedContent = (String) msg.obj;
					vodPlayer.playEpisode(changedContent);
					break;

				case 20:

					if (bottomPanel != null)
						bottomPanel.stopTrailers();
					break;

				case 3:

					int episode = msg.arg1;
					episodesPanel.setSelectedIndex(episode);
					break;

				case 8:
					screenshotsPanel.selectScreenshot(msg.arg1);
					break;

				case 4:// open the episode dialog
				{
					// The dialog is built once and kept; later opens only resync its selection
					// with the episode panel and refresh it.
					if (episodeDialog == null)
					{
						episodeDialog = new VodEpisodesDialog(VodDetailsActivity.this, true, R.layout.episode_layout);
						episodeDialog.setContent(contentInfo);
						episodeDialog.setMessageHandler(playerHandler);
					}

					episodeDialog.setSelectedIndex(episodesPanel.getSelectedIndex());
					episodeDialog.refresh();
					break;
				}

				case 9:
					if (episodesPanel != null)
						episodesPanel.playNext();
					break;

				// After an ad ends, play starts only when the ad type is "VodStart". The
				// full-screen state of the ad is carried over to the main player.
				case 5:
					adPlayer.adEnd();
					vodPlayer.show(true);
					adPlayer.setIsPlayAd(false);

					if (vodPlayer.getAdType().equals("VodStart"))
						vodPlayer.startPlay();

					if (adPlayer.isPlayAdFull())
						vodPlayer.startFullScreen(true);
					else
						vodPlayer.startFullScreen(false);
					break;

				// Same handover as message 5, except that the main player resumes through
				// onActivityResume instead of starting fresh.
				case 6:
					adPlayer.adEnd();
					vodPlayer.show(true);
					adPlayer.setIsPlayAd(false);
					vodPlayer.onActivityResume();

					if (adPlayer.isPlayAdFull())
						vodPlayer.startFullScreen(true);
					else
						vodPlayer.startFullScreen(false);
					break;

				case 7:

					Logger.logDebug("Tan", "MSG_VIDEO_IS_PRE==>" + adPlayer.IsPlayAd());

					// Pauses the main player while an ad is playing or while the activity is in
					// the background.
					if (adPlayer.IsPlayAd() || isPaused)
						vodPlayer.onActivityPause();
					break;
			}
		}
	};

	private void showScreenshots()
	{
		ArrayList<ElementContentInfo.ScreenShotInfo> screenshots = contentInfo.screenShot;

		// The panel is created only when the title has at least one screenshot, so
		// screenshotsPanel stays null otherwise and onBackPressed checks for that.
		if (screenshots != null && !screenshots.isEmpty())
		{
			screenshotsPanel = new ScreenshotsPanel(findViewById(R.id.vod_screenshots_item), activity);
			screenshotsPanel.setScreenshots(contentInfo.screenShot);
		}
	}

	private void showNotSignInDialog()
	{
		notSignedInShown = true;

		// The dialog is created once and reset on each later call. Signing in from it finishes
		// this activity.
		if (loginDialog == null)
		{
			loginDialog = new LoginDialog(this, false, R.layout.me_not_sign_in_layout);
			loginDialog.setListener(new LoginDialog.OnSignInListener()
			{

				@Override
				public void onSignIn()
				{
					finish();
				}
			});
		}
		loginDialog.onReset();
	}

	private void startContentLoad()
	{
		// Cancels any earlier running task first, so a repeated load (for example after sign-in in
		// onResume) does not leave two tasks updating the panels.
		cancelContentLoad();
		contentDetailTask = new ContentDetailTask();
		// Runs on the shared thread pool rather than the default serial executor, so other queued
		// AsyncTasks do not hold it up.
		contentDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void cancelContentLoad()
	{
		// Only a task in the RUNNING state is cancelled; a task that is still pending or already
		// finished is left alone.
		if (contentDetailTask != null && contentDetailTask.getStatus() == AsyncTask.Status.RUNNING)
			contentDetailTask.cancel(true);
	}

	private void saveWatchHistory()
	{
		if (AppSettings.getInstance().isActive())
		{
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					ReturnDefaultElement eledefault = null;
					int playSort = vodPlayer.getPlaySort();
					APIXMediaRecord recordApi = new APIXMediaRecord();

					// a finished video is stored with position 0
					if (lastDuration / 1000 == currentPosition / 1000)
					{
						eledefault = recordApi.addPlayHistory("vod", contentId, vodPlayer.getCurrentContentId(),
								vodPlayer.getVideoName(), playSort + "", "0");
					}
					else
					{
						eledefault = recordApi.addPlayHistory("vod", contentId, vodPlayer.getCurrentContentId(),
								vodPlayer.getVideoName(), playSort + "", currentPosition / 1000 + "");
					}

					// The call runs off the main thread, and any result code is passed to the
					// shared error handler.
					if (eledefault != null)
						ErrorDialogHandler.handleErrorCode(activity, eledefault.resultCode);
				}
			});
			thread.start();
		}
	}

	private class ContentDetailTask extends AsyncTask<Void, Void, ReturnDefaultElement>
	{
		@Override
		protected ReturnDefaultElement doInBackground(Void... params)
		{
			if (isCancelled())
				return null;
			return vodApi.queryContentDetailInfo(contentId);
		}

		@Override
		protected void onPostExecute(ReturnDefaultElement vodDetailRet)
		{
			// The load counts as failed when there is no reply, when the error handler reports the
			// result code, or when the reply has no content info. The UI is then left unbuilt.
			boolean failed = vodDetailRet == null || ErrorDialogHandler.handleErrorCode(activity, vodDetailRet.resultCode);
			failed = failed || vodDetailRet == null || vodDetailRet.contentInfo == null;
			if (failed)
			{
				loadFailed = true;
				return;
			}

			contentInfo = vodDetailRet.contentInfo;

			if (!TextUtils.isEmpty(contentInfo.productId))
				productId = contentInfo.productId;

			dataLoaded = true;

			// The player gets the content before the episode panel is built, because the panel's
			// start index comes from the player's play sort, which counts from 1; a play sort of 1
			// selects index 0.
			vodPlayer.setContentInfo(contentInfo);
			vodPlayer.initPlayerController();

			episodesPanel = new VodEpisodesPanel(VodDetailsActivity.this, findViewById(R.id.vod_episodes_item), playerHandler);
			episodesPanel.setIndexSilently(vodPlayer.getPlaySort() - 1);
			episodesPanel.bindViews();
			episodesPanel.setContentInfo(contentInfo);

			contentPanel = new VodDetailView(VodDetailsActivity.this, findViewById(R.id.vod_content_item), playerHandler, contentId);
			contentPanel.setContentInfo(contentInfo);
			contentPanel.bind();

			sidePanel = new VodDownloadController(VodDetailsActivity.this, ((DrawerLayout) findViewById(R.id.root_view)), contentInfo);
			// The download panel receives the track list and the whole content record as JSON
			// strings.
			sidePanel.setTracks((new Gson()).toJson(contentInfo.tracks));
			sidePanel.setExtraInfo((new Gson()).toJson(contentInfo));

			bottomPanel = new VodSectionsView(VodDetailsActivity.this, findViewById(R.id.vod_bottom_item), playerHandler);
			bottomPanel.bind(contentId, contentInfo);

			showScreenshots();

			super.onPostExecute(vodDetailRet);
		}
	}

	public void openSidePanel()
	{
		rootView.openDrawer(Gravity.END);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_vod_details_layout;
	}

	@Override
	protected void initListeners()
	{
	}

	@Override
	protected void initViews()
	{
		// FLAG_SECURE blocks screenshots of this window and keeps its content off non-secure
		// displays.
		getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		applyBackground();
		ViewUtils.enterFullScreen(this);

		contentId = getIntent().getStringExtra("contentId");
		playProgress = getIntent().getStringExtra("play_progress");
		playSort = getIntent().getStringExtra("playsort");

		vodPlayer = new VodPlayer(this, (VodDetailVideoView) findViewById(R.id.vod_video_player), playerHandler);

		rootView = (DrawerLayout) findViewById(R.id.root_view);
		// The side drawer stays locked closed, so it cannot be opened by swipe and only
		// openSidePanel opens it.
		rootView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		vodApi = new APIXMediaVod();

		notLoginBg = (ImageView) findViewById(R.id.not_login_bg);

		findViewById(R.id.tv_my_downloads).setOnClickListener(this);

		adPlayer = new AdPlayer(this, (AdVideoView) findViewById(R.id.vod_ad_player), playerHandler);

		// The two players hold references to each other, so both must exist before they are linked
		// here.
		vodPlayer.setPlayProgress(playProgress, playSort);
		vodPlayer.setAdPlayer(adPlayer);
		adPlayer.setVodPlayer(vodPlayer);
	}

	@Override
	protected void initData()
	{
		// Content loads only for an active account; otherwise the not-signed-in background and the
		// login dialog are shown.
		if (AppSettings.getInstance().isActive())
			startContentLoad();
		else
		{
			ViewVisibility.show(notLoginBg);
			showNotSignInDialog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(tag, "onActivityResult: requestCode:" + requestCode);

		// Only a successful result (RESULT_OK is -1) for request 86 whose pay-state extra is true
		// turns on offline download for the player.
		if (requestCode == 86 && resultCode == -1)
		{
			if (data.getBooleanExtra(SelectPackageActivity.payStateKey, false))
				vodPlayer.setOfflineDownloadAuth("Y");
		}
	}

	@Override
	public void onBackPressed()
	{
		// An open screenshot preview takes Back first and is only closed.
		if (screenshotsPanel != null && screenshotsPanel.isPreviewShowing())
		{
			screenshotsPanel.closePreview();
			return;
		}

		// The activity closes only when loading failed or has not finished, when the main player
		// reports that it does not consume Back, or, while an ad is playing, when the ad player
		// reports the same. The ad player is asked only if the main player returned false.
		if (loadFailed || !dataLoaded || vodPlayer.onBackPress() || (adPlayer.IsPlayAd() && adPlayer.onBackPress()))
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.tv_my_downloads)
		{
			startActivity(new Intent(this, DownloadActivity.class));
			rootView.closeDrawer(Gravity.END);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		adPlayer.onActivityOnDestroy();
		vodPlayer.onActivityOnDestroy();
		cancelContentLoad();

		// The watch position and the final record (flagged "1") are posted only when the player
		// reports no VIP status and no ad is playing. They use the position captured in the last
		// onPause.
		if (!vodPlayer.getIsVip() && !adPlayer.IsPlayAd())
		{
			saveWatchHistory();
			HeartBeatManager.getInstance().stop();
			RecordManager.getInstance().postRecordWithDevice(vodPlayer.getCurrentContentId(), "vod", vodPlayer.getPlayCode(), "1");
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The position and duration are saved before the players pause, so that saveWatchHistory
		// later has the last values.
		isPaused = true;
		lastDuration = vodPlayer.getDuration();
		currentPosition = vodPlayer.getCurrentPosition();

		adPlayer.onActivityPause();
		vodPlayer.onActivityPause();

		if (!vodPlayer.getIsVip() && !adPlayer.IsPlayAd())
		{
			// A record with an empty flag is posted only when the home key caused this pause. The
			// power-key receiver always gets the current item, and record ticks stop.
			if (HomeKeyReceiver.homeKeyPressed)
				RecordManager.getInstance().postRecordWithDevice(vodPlayer.getCurrentContentId(), "vod", vodPlayer.getPlayCode(), "");

			PowerKeyReceiver.setPlayingInfo(vodPlayer.getCurrentContentId(), "vod", vodPlayer.getPlayCode());
			RecordManager.getInstance().cancelTicks();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isPaused = false;
		HomeKeyReceiver.homeKeyPressed = false;

		// After the login prompt was shown, the sign-in state is checked again: loading starts if
		// it is now active, and otherwise the prompt is reopened.
		if (notSignedInShown)
		{
			notSignedInShown = false;

			if (AppSettings.getInstance().isActive())
			{
				ViewVisibility.hide(notLoginBg);
				startContentLoad();
			}
			else
				showNotSignInDialog();
		}
		else if (adPlayer.IsPlayAd())
		{
			adPlayer.onActivityResume();
		}
		else
		{
			vodPlayer.onActivityResume();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
}
