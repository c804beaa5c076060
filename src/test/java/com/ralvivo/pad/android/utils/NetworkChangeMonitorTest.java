/*
 * Checks that NetworkChangeMonitor derives its answers from the active network of the connectivity
 * service it holds. The test reads that private service by reflection and uses the Robolectric
 * shadow of it to set a connected Wi-Fi network, a disconnected mobile network, and then no
 * network at all. isConnected and getNetworkType are read after each change.
 */
package com.ralvivo.pad.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** D21: the network-change monitor that MainApplication registers reads the connectivity state. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeMonitorTest {

    @Test
    public void connectivityStateFollowsTheActiveNetwork() {
        NetworkChangeMonitor monitor = NetworkChangeMonitor.getInstance();
        // The monitor is made once a process, with the first application's connectivity service.
        ConnectivityManager cm = ReflectionHelpers.getField(monitor, "connectivityManager");

        // A connected Wi-Fi network counts as connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(monitor.isConnected());

        // A mobile network that is present but disconnected counts as not connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(monitor.isConnected());
        // With no active network at all, the type is reported as "unconnect".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("unconnect", monitor.getNetworkType());
    }
}
