/*
 * Shows the app's download rate in a TextView. A Handler refreshes it once a second by re-posting
 * message 10002 to itself. start records a baseline byte count and time and schedules the first
 * message. stop removes the pending messages, which ends the loop, and hides the view.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.ralvivo.pad.android.MainApplication;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ViewVisibility;

public class TrafficMonitor {
	private TextView textView;
	private static TrafficMonitor instance = null;
	private boolean started = false;
	private long lastRxKilobytes;
	private long lastTimeMs;

	public TrafficMonitor() {
		super();
	}

	/**
	 * Each second shows the KiB received since the last tick, e.g. 512 KiB in 1000 ms as "512 KB/s".
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			long rxKilobytes = getRxKilobytes();
			long now = System.currentTimeMillis();
			// Skips the update when the clock has not moved forward, which would divide by zero or
			// give a negative rate. The baseline still moves forward.
			if (now > lastTimeMs) {
				textView.setText(MainApplication.appContext.getString(R.string.player_speed,
						(rxKilobytes - lastRxKilobytes) * 1000 / (now - lastTimeMs)));
			}
			lastRxKilobytes = rxKilobytes;
			lastTimeMs = now;
			sendEmptyMessageDelayed(10002, 1000);
		}
	};

	private long getRxKilobytes() {
		Context app = MainApplication.appContext;
		int uid = app.getApplicationInfo().uid;
		long rxBytes = TrafficStats.getUidRxBytes(uid);
		// Returns 0 when per-uid counts are unsupported. Otherwise it returns the device-wide
		// received byte total divided by 1024.
		return rxBytes == TrafficStats.UNSUPPORTED ? 0
				: (TrafficStats.getTotalRxBytes() / 1024);
	}

	public static TrafficMonitor getInstance() {
		if (instance == null) {
			instance = new TrafficMonitor();
		}
		return instance;
	}

	public void start(TextView textView) {
		// Repeated calls are ignored and keep the first TextView.
		if (started) {
			return;
		}
		started = true;
		this.textView = textView;
		ViewVisibility.show(textView);

		lastRxKilobytes = getRxKilobytes();
		lastTimeMs = System.currentTimeMillis();

		handler.sendEmptyMessageDelayed(10002, 1000);
	}

	public void stop() {
		started = false;
		handler.removeMessages(10002);
		handler.removeCallbacksAndMessages(null);
		ViewVisibility.hide(textView);
	}
}
