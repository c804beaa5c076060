/*
 * Reports whether the active network is Wi-Fi. It returns false when there is no connectivity
 * service or no active network.
 */
package app.playback;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkChecker {

	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context ctx) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		return connectivityManager != null
				&& connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
	}
}
