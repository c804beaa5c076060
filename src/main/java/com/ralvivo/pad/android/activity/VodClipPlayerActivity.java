/*
 * Plays a VOD clip in full screen, from a downloaded copy or online. When the intent carries an
 * offline key, the downloaded record is read from the LitePal database and played with its stored
 * URL, DRM data, episode position and resume progress. Otherwise a PlayAuthTask asks the server to
 * authorize contentId and plays the URL it returns. initViews reads the intent extras and finds
 * the player view that initData later configures. onPause records whether playback was running,
 * and onStop uses that to store progress and report an offline play record.
 */
package com.ralvivo.pad.android.activity;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import app.playback.PlayerUtils;
import app.playback.ViewUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.auth.AuthViewModel;
import com.ralvivo.pad.android.download.VideoInfo;
import com.ralvivo.pad.android.player.vod.VodClipPlayerController;
import com.ralvivo.pad.android.player.vod.VodClipVideoView;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.tellato.xmedia.acpi.APIXMediaPlay;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementPlayInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import org.litepal.LitePal;

public class VodClipPlayerActivity extends BaseActivity {

    private VodClipVideoView playerView;
    private String contentId = "";
    private VodClipPlayerController playerController;
    private PlayAuthTask playAuthTask;
    private VideoInfo currentVideo;
    private String contentType;
    private String offlineKey = "";
    private boolean wasPlaying;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_clip_layout;
    }

    @Override
    protected void initData() {
        playerController = new VodClipPlayerController(this);
        playerController.setActivity(this);
        playerView.setActivity(this);
        playerView.autoRotate(false)
                .setVideoController(playerController);
        playerView.startFullScreen();
        // The offline key comes from the intent extra, so a launch without it takes the online
        // authorization path.
        if (offlineKey != null) {
            currentVideo = LitePal.where("key=?", offlineKey).findFirst(VideoInfo.class);
            String contentTitle = currentVideo.getVideoName();
            // The episode name becomes the title only when both the episode name and the parent id
            // are non-empty.
            if (!(currentVideo.getEpisodeName().isEmpty() || currentVideo.getParentId().isEmpty())) {
                contentTitle = currentVideo.getEpisodeName();
            }
            playerView.setTitle(contentTitle);
            String sort = currentVideo.getEpisodeName();
            // contentType, sent with the play record in onStop, is "vod" when the record has no
            // episode name and "series" otherwise.
            if (sort.isEmpty()) {
                contentType = "vod";
            } else {
                contentType = "series";
            }
            playOfflineVideo(currentVideo);
        } else {
            startPlayAuth();
        }
    }

    @Override
    protected void initViews() {
        ViewUtils.enterFullScreen(this);
        VodDetailsActivity.isPaused = false;
        contentId = getIntent().getStringExtra("contentId");
        offlineKey = getIntent().getStringExtra("offline_video_info");
        playerView = findViewById(R.id.clip_video_player);
        playerView.stopPlayer();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    private void playOfflineVideo(VideoInfo video) {
        playerView.setDrmData(video.getDrmLicenseUrl(), video.getEncryptionType(), video.getAesCookie());
        // The row is looked up again by asset id, and its playSort, element info and progress are
        // read from that row.
        VideoInfo videoInfo = LitePal.where("assetid=?", video.getAssetId()).findFirst(VideoInfo.class);
        String nextPlaySort = videoInfo.getPlaySort();
        int currentPlay;
        // An empty playSort gives position 1. Otherwise the stored number plus one is used, so "3"
        // gives 4. A non-numeric value would make Integer.valueOf throw.
        if (nextPlaySort.equals("")) {
            currentPlay = 1;
        } else {
            currentPlay = Integer.valueOf(nextPlaySort) + 1;
        }
        // The element info is stored as JSON and decoded with Gson into the content info that the
        // controller uses for episode handling.
        ElementContentInfo contentInfo = new Gson().fromJson(videoInfo.getElementInfo(), new TypeToken<ElementContentInfo>() {
        }.getType());
        playerController.setContentInfo(contentInfo, currentPlay, true);
        playerView.setUrl(video.getPlayUrl());
        playerView.setProgress((int) videoInfo.getPlayProgress());
        playerView.start(false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null) playerView.release();
        cancelPlayAuth();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null) {
            // This is captured before pause, so it reflects the state the user left playback in,
            // which onStop reads.
            wasPlaying = playerView.isPlaying();
            playerView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerView != null) playerView.resume();
    }

    @Override
    protected void onStop() {
        // This runs only for offline playback, because currentVideo is set only on that path.
        AuthViewModel model = new AuthViewModel();
        if (currentVideo != null) {
            VideoInfo videoInfo = LitePal.where("assetid=?", currentVideo.getAssetId()).findFirst(VideoInfo.class);
            // When playback was not running at pause, the stored progress is set to 100. updateAll then
            // writes to every row with this asset id.
            if (!wasPlaying) {
                videoInfo.setPlayProgress(100L);
            } else {
                videoInfo.setPlayProgress(playerView.getCurrentPosition());
            }
            videoInfo.updateAll("assetid=?", videoInfo.getAssetId());
            // The reported position is taken from the player directly, whatever was stored above.
            model.offlineDownloadPlayRecord(currentVideo.getAssetId(), contentType, currentVideo.getVideoName(), currentVideo.getPlaySort(), String.valueOf(playerView.getCurrentPosition()));
        }
        super.onStop();
    }

    private void startPlayAuth() {
        cancelPlayAuth();
        playAuthTask = new PlayAuthTask();
        playAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelPlayAuth() {
        if (playAuthTask != null && playAuthTask.getStatus() == AsyncTask.Status.RUNNING) {
            playAuthTask.cancel(true);
        }
    }

    private class PlayAuthTask extends AsyncTask<Integer, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Integer... integers) {
            // The cancellation check happens only before the request starts, not during it.
            if (isCancelled()) {
                return null;
            }
            return new APIXMediaPlay().playAuth(contentId, "vod", "");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // Playback starts only for a successful, uncancelled result that has at least one play
            // URL.
            if (result == null || isCancelled() || ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                return;
            }
            if (result.resultCode != 0) {
                return;
            }
            if (result.playUrlList == null || result.playUrlList.isEmpty()) {
                return;
            }
            // The URL is chosen from the list after H.265 entries are removed.
            String playUrl = PlayerUtils.selectPlayUrl(PlayerUtils.removeH265(result.playUrlList));

            String drmType = "";
            String drmUrl = "";

            // The chosen URL is matched back to its entry, ignoring case, so that its signCode can
            // be used as the key location, with type aes128.
            for (int i = 0; i < result.playUrlList.size(); i++) {
                ElementPlayInfo playInfo = result.playUrlList.get(i);
                if (playInfo.playUrl.equalsIgnoreCase(playUrl)) {
                    drmType = "aes128";
                    drmUrl = playInfo.signCode;
                    playerView.setDrmData(playInfo.signCode, drmType);
                    break;
                }
            }

            // A non-empty drmCode overrides the type. Its auth URL replaces the signCode only when
            // the code is "drm", ignoring case.
            if (!TextUtils.isEmpty(result.drmCode)) {
                if (result.drmCode.equalsIgnoreCase("drm")) {
                    drmUrl = result.drmAuthUrl;
                }
                drmType = result.drmCode;
            }
            // This call sets the final DRM values, replacing any that the loop set.
            playerView.setDrmData(drmUrl, drmType);
            playerView.setUrl(playUrl);
            playerView.start(false, false);
        }
    }
}
