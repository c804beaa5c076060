/*
 * Runs a process-wide heartbeat. A one-second CountDownTimer counts ticks and posts a heartbeat on
 * a background AsyncTask once at start and then every 180 ticks. Each result comes back on the
 * main thread. ErrorDialogHandler sees the result code first, and code 1063 notifies the listener,
 * saves the current time through AppSettings and stops the timer. start and stop share the running
 * flag and the tick count.
 */
package app.playback;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.ralvivo.pad.android.player.listener.HeartListener;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.Logger;
import com.tellato.xmedia.acpi.APIXMediaBase;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.Date;

public class HeartBeatManager {
	/**
	 * Ticks since the last post, set back to 0 after each periodic post and on stop.
	 */
	private int count = 0;
	private Activity activity;
	private boolean running = false;
	private HeartTask heartTask;
	private HeartTimer timer;
	private HeartListener listener;

	private static HeartBeatManager instance = null;

	private HeartBeatManager() {
		super();
		// Long.MAX_VALUE keeps this single timer from ever finishing, so stop and start cancel and
		// restart the same instance.
		timer = new HeartTimer(Long.MAX_VALUE, 1000);
	}

	public static HeartBeatManager getInstance() {
		if (instance == null) {
			instance = new HeartBeatManager();
		}
		return instance;
	}

	private class HeartTask extends AsyncTask<String, Void, ReturnDefaultElement> {

		@Override
		protected ReturnDefaultElement doInBackground(String... pArgs) {
			if (isCancelled()) {
				return null;
			}
			APIXMediaBase api = new APIXMediaBase();
			ReturnDefaultElement result = api.postHeartBeat();
			return result;
		}

		@Override
		protected void onPostExecute(ReturnDefaultElement result) {
			if (isCancelled()) {
				return;
			}

			if (result == null) {
				return;
			}

			if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
				return;
			}

			if (result.resultCode == 1063) {
				listener.onHeartFail();
				AppSettings.getInstance();
				AppSettings.savePlayAuthTimestamp(new Date().getTime());
				stop();
			}
		}
	};

	public class HeartTimer extends CountDownTimer {

		public HeartTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			count++;
			// 60 * 3 = 180 ticks at 1000 ms each spaces the posts about 3 minutes apart.
			if (count >= 60 * 3) {
				startHeartTask();
				count = 0;
			}
		}
	}

	private void startHeartTask() {
		Logger.logDebug("startPostTimerTask", "" + count);
		// Only one request is kept in flight: an older one that is still running is cancelled
		// first.
		if (heartTask != null && heartTask.getStatus() == AsyncTask.Status.RUNNING) {
			heartTask.cancel(true);
		}
		heartTask = new HeartTask();
		heartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void start(Activity activity, HeartListener listener) {
		this.activity = activity;
		this.listener = listener;
		// A repeated call only swaps in the new activity and listener, which later results use,
		// and it does not restart the timer.
		if (running) {
			return;
		}

		timer.start();
		running = true;
		startHeartTask();
	}


	public void stop() {
		running = false;
		count = 0;
		timer.cancel();
		timer.onFinish();
	}
}
