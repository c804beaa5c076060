/*
 * Helpers for choosing a playable stream. They check the network type, pick a URL from a list of
 * ElementPlayInfo entries by the saved quality setting, and drop H.265 entries when the device has
 * no HEVC decoder. selectDefaultPlayInfo maps the chosen URL back to its entry.
 */
package app.playback;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.Logger;
import com.tellato.xmedia.elements.ElementPlayInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PlayerUtils {

	private static final SimpleDateFormat RECOMMEND_DATE_FORMAT =
			new SimpleDateFormat("HH:mm");

	/**
	 * Cached from the first Context passed in and reused on every later call.
	 */
	private static ConnectivityManager connectivityManager = null;

	private static ConnectivityManager getConnectivityManager(Context ctx) {
		if (connectivityManager == null) {
			connectivityManager =
					(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}

	public static boolean isMobileNetwork(Context ctx) {
		boolean result = false;
		// A null context or no active network gives false.
		if (ctx != null) {
			NetworkInfo network =
					getConnectivityManager(ctx).getActiveNetworkInfo();
			if (network != null) {
				result = network.getType() == ConnectivityManager.TYPE_MOBILE;
			}
		}
		return result;
	}

	/**
	 * Returns an empty string when the list is empty or every URL in it is empty.
	 */
	public static String selectPlayUrl(ArrayList<ElementPlayInfo> info) {
		String playUrl = "";
		String qualityCode =
				AppSettings.getInstance()
						.getQualityCode();
		Logger.logDebug("Tan", "qualityCode=>" + qualityCode);
		int i = 0;
		// Each pass can overwrite playUrl, so the last matching entry in the list wins.
		for (i = 0; i < info.size(); i++) {
			ElementPlayInfo elem = info.get(i);
			Logger.logDebug("Tan", "isDefault=>" + elem.isDefault + "=playUrl=" + elem.playUrl);
			Logger.logDebug("Tan", "infoqualityCode=>" + elem.qualityCode);
			// With no saved quality, default entries are used. A default entry with an empty URL
			// falls back to the last entry named 480P, compared ignoring case.
			if (qualityCode.isEmpty()) {
				if (elem.isDefault) {
					if (elem.playUrl.isEmpty()) {
						for (int j = 0; j < info.size(); j++) {
							ElementPlayInfo elem2 = info.get(j);
							if (elem2.qualityName.equalsIgnoreCase("480P")) {
								playUrl = info.get(j).playUrl;
							}
						}
					} else {
						playUrl = elem.playUrl;
					}
				}
			} else {
				// The saved quality is compared with qualityName, ignoring case. Example: saved
				// 720P with entries [480P default with URL a, 720P with an empty URL] gives a,
				// through the default-entry fallback.
				if (elem.qualityName.equalsIgnoreCase(qualityCode)) {
					if (elem.playUrl.isEmpty()) {
						for (int j = 0; j < info.size(); j++) {
							elem = info.get(j);
							if (elem.isDefault) {
								if (elem.playUrl.isEmpty()) {
									for (int k = 0; k < info.size(); k++) {
										ElementPlayInfo elem2 = info.get(k);
										if (elem2.qualityName.equalsIgnoreCase("480P")) {
											playUrl = info.get(k).playUrl;
										}
									}
								} else {
									playUrl = elem.playUrl;
								}
							}
						}
					} else {
						playUrl = elem.playUrl;
					}
				}
			}
		}
		// As a last resort, takes the first non-empty URL in list order.
		if (playUrl.isEmpty()) {
			i = 0;
			for (i = 0; i < info.size(); i++) {
				ElementPlayInfo elem = info.get(i);
				if (!elem.playUrl.isEmpty()) {
					playUrl = elem.playUrl;
					break;
				}
			}
		}
		return playUrl;
	}

	/**
	 * The entry whose URL selectPlayUrl picks, or null when it picks none.
	 */
	public static ElementPlayInfo selectDefaultPlayInfo(ArrayList<ElementPlayInfo> info) {
		String playUrl = selectPlayUrl(info);
		// Matches by URL, so when several entries share the chosen URL the first of them is
		// returned.
		for (ElementPlayInfo elem : info) {
			if (!playUrl.isEmpty() && playUrl.equals(elem.playUrl)) {
				return elem;
			}
		}
		return null;
	}

	public static ArrayList<ElementPlayInfo> removeH265(
			ArrayList<ElementPlayInfo> copy) {
		// When a decoder exists, the same list object is returned rather than a filtered one.
		if (hasHevcDecoder()) {
			return copy;
		}

		ArrayList<ElementPlayInfo> result = new ArrayList<ElementPlayInfo>();
		for (int i = 0; i < copy.size(); i++) {
			ElementPlayInfo elem = copy.get(i);
			// Drops only a vcodec of exactly h265, ignoring case; other spellings are kept.
			if (!elem.vcodec.equalsIgnoreCase("h265")) {
				result.add(elem);
			}
		}
		return result;
	}
	
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(metrics);
		return metrics.widthPixels;
	}
	
	public static boolean hasHevcDecoder() {
		int numberOfCodecs = MediaCodecList.getCodecCount();
		// Stops at the first codec whose name matches, and returns false when none does.
		for (int i = 0; i < numberOfCodecs; i++) {
			MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
			String name = codec.getName().toLowerCase(Locale.US);
			// The match ignores case: the codec name must contain both "decoder"
			// and "hevc".
			if (name.contains("decoder") && name.contains("hevc")) {
				return true;
			}
		}
		return false;
	}
}
