/*
 * Tracks play time for one content item and reports it through APIXMediaPlay.playDurationRecord on
 * background AsyncTasks. An ElapsedTimer adds one to elapsedSeconds each second. A RecordTimer
 * posts the running total every 1800 ticks and then restarts itself. Every post also resets state:
 * an empty operation code stops only the record timer, while a non-empty one also zeroes
 * elapsedSeconds and stops the tick timer.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.ralvivo.pad.android.utils.Logger;
import com.tellato.xmedia.acpi.APIXMediaPlay;
import com.tellato.xmedia.elements.ReturnDefaultElement;

public class RecordManager {

	/**
	 * Used only so that cancelTicks runs on the Looper of the thread that created this manager;
	 * handleMessage does nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};
	private int elapsedSeconds = 0;
	/**
	 * Starts at -1, so a fresh record timer posts once it has counted up to 1800.
	 */
	private int recordCounter = -1;
	private String contentId = "";
	private String contentType = "";
	private String playCode = "";
	private ElapsedTimer tickTimer;
	private RecordTimer timer;
	/**
	 * Static, so the class tracks at most one record request at a time.
	 */
	private static RecordTask postTask;
	private boolean running = false;
	private static RecordManager instance = null;

	private RecordManager() {
		super();
		tickTimer = new ElapsedTimer(Long.MAX_VALUE, 1000);
	}

	public static RecordManager getInstance() {
		if (instance == null) {
			instance = new RecordManager();
		}
		return instance;
	}

	private class RecordTask extends AsyncTask<String, Void, ReturnDefaultElement> {

		@Override
		protected ReturnDefaultElement doInBackground(String... pArgs) {
			if (isCancelled()) {
				return null;
			}
			APIXMediaPlay api = new APIXMediaPlay();
			ReturnDefaultElement result = api.playDurationRecord(
					pArgs[0],
					pArgs[1],
					pArgs[2],
					pArgs[3],
					pArgs[4]
					);
			return result;
		}

		@Override
		protected void onPostExecute(ReturnDefaultElement result) {
			if (isCancelled()) {
				return;
			}
			String status = result != null && result.resultCode == 0 ? "success" : "fail";
			Logger.logDebug("PostTimerTask", status);
		}
	};

	public class ElapsedTimer extends CountDownTimer {

		public ElapsedTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			elapsedSeconds++;
		}
	}

	public class RecordTimer extends CountDownTimer {

		public RecordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			recordCounter++;
			if (recordCounter >= 60 * 30) {
				postRecord(contentId, contentType, playCode,
						"" + elapsedSeconds, "");
				// postRecord has just stopped this timer through resetRecord, so a new one is
				// started to keep the 30-minute cycle of 1800 one-second ticks going.
				startTimer();
			}
		}
	}

	private void stopTimer() {
		// Set back to -1 so the next timer counts a full cycle again.
		recordCounter = -1;

		if (timer != null) {
			timer.cancel();
			timer.onFinish();
		}
	}

	private void startTimer() {
		if (timer != null) {
			timer.cancel();
		}
		// A new timer is built each time because the old one was cancelled, and Long.MAX_VALUE
		// keeps it from finishing.
		timer = new RecordTimer(Long.MAX_VALUE, 1000);
		timer.start();
	}

	/**
	 * Arguments are passed positionally as contentId, contentType, playCode, playSeconds,
	 * operationCode.
	 */
	private void postRecord(String contentId, String contentType, String playCode,
			String playSeconds, String operationCode) {
		Logger.logDebug("startPostTimerTask", "" + elapsedSeconds);
		Logger.logDebug("startPostTimerTask", "releaseDevice=>" + operationCode);
		if (postTask != null && postTask.getStatus() == AsyncTask.Status.RUNNING) {
			postTask.cancel(true);
		}
		postTask = new RecordTask();
		String[] params = {contentId, contentType, playCode, playSeconds, operationCode};
		postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		// The reset runs after params were built, so the elapsedSeconds value just sent is kept in
		// the request. An empty operation code keeps counting, while a non-empty one starts over
		// from 0.
		resetRecord(operationCode.isEmpty());
	}

	public void cancelTicks() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				tickTimer.cancel();
				running = false;
			}
		});
	}

	public void postStartRecord(String contentId, String contentType, String playCode) {
		// Operation code 1 causes a full reset that cancels the tick timer, so startTicks must be
		// called after this, not before. The ids passed here are not stored; setIds does that.
		postRecord(contentId, contentType, playCode, "0" , "1");
	}

	public void postCurrentRecord() {
		// Sends 0 seconds and stops the record timer. running stays true, so startTicks will not
		// restart the timer afterwards.
		postRecord(contentId, contentType, playCode, "0" , "");
	}

	public void resetRecord(boolean keepTimer) {
		if (!keepTimer) {
			elapsedSeconds = 0;
			tickTimer.cancel();
			running = false;
		}
		stopTimer();
	}

	public void setIds(String contentId, String contentType, String playCode) {
		this.contentId = contentId;
		this.contentType = contentType;
		this.playCode = playCode;
	}

	public void startTicks() {
		if (!running) {
			tickTimer.start();
			running = true;
			startTimer();
		}
	}

	public void postCountRecord() {
		postRecord(contentId, contentType, playCode,
				(elapsedSeconds >= 0 ? "" + elapsedSeconds : "0"), "");
	}

	public void postRecordWithDevice(String contentId, String contentType,
			String playCode, String releaseDevice) {
		postRecord(contentId, contentType, playCode,
				(elapsedSeconds >= 0 ? "" + elapsedSeconds : "0"),
				releaseDevice);
	}
}
