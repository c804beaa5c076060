package com.ralvivo.pad.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.orhanobut.hawk.Hawk;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.acpi.APIXMediaProduct;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import kotlinx.coroutines.Job;

import testing.AppState;
import testing.StandInServer;

/** D9 offline-rights check through the signed REST client (D23) as sign-in and a purchase run it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRightsTest {

    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    private static final long DAY = 86_400_000L;

    /** Runs the main looper until cond holds, for at most 10 s. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !cond.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Checks the rights as the app does and reads the stored status. */
    private static void check(String expected) throws InterruptedException {
        Job job = new AuthViewModel().offlineDownloadAuth();
        await(job::isCompleted);
        assertEquals(expected, AppSettings.getOfflineDownloadAuth());
    }

    /** D9: status and expiry are stored: never held, held until the premium month ends, expired, wiped. */
    @Test
    public void statusFollowsTheOfflineRight() throws Exception {
        AppState.fresh();
        AppState.signIn();
        check("0");

        String order = new APIXMediaProduct().purchase("premium", "", "", "ralvivo", "").orderId;
        SERVER.server().markPaid(order);
        check("1");
        long expiry = Long.parseLong(Hawk.get("offline_download_expired_time"));
        assertTrue(Math.abs(expiry - System.currentTimeMillis() - 30 * DAY) < 60_000);

        SERVER.server().passTime(31 * DAY);
        check("2");
        SERVER.server().passTime(7 * DAY);
        check("3");
    }

    /** D23: without a signed-in user's token the server refuses and the stored status stays. */
    @Test
    public void unsignedRequestKeepsStoredStatus() throws Exception {
        AppState.fresh();
        AppSettings.saveOfflineDownloadAuth("1");
        check("1");
    }
}
