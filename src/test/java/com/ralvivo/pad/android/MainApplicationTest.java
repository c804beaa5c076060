package com.ralvivo.pad.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.orhanobut.hawk.Hawk;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.acpi.APIXMediaSMS;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AppState;
import testing.StandInServer;

/** S1: what MainApplication sets up when the process starts. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * A class rule, so one server instance answers every test in this class.
     */
    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @Before
    public void freshInstall() {
        AppState.fresh();
    }

    /** S1: app context, crash handler and storage ready; a token the client refreshes, on any call, is stored with the user it names. */
    @Test
    public void startUpReadiesTheClientsAndKeepsRefreshedTokens_S1() {
        // The application's static context must be the Robolectric application itself.
        assertSame(RuntimeEnvironment.getApplication(), MainApplication.appContext);
        // The application object is also installed as the default uncaught exception handler.
        assertSame(MainApplication.appContext, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(Hawk.isBuilt());
        AppState.signIn();
        String token = AppSettings.getInstance().getToken();
        // Blanking token and status means the later checks can only pass if the refresh wrote them
        // back.
        AppSettings.getInstance().setToken("");
        AppSettings.getInstance().setStatus(0);

        // Expiring access tokens forces the next call to refresh before it can succeed; resultCode
        // 0 is success.
        SERVER.server().expireAccessTokens();
        assertEquals(0, new APIXMediaRecord().getFavorites("vod", 0, 10).resultCode);
        assertEquals(token, AppSettings.getInstance().getToken());
        assertTrue(AppSettings.getInstance().isActive());

        // A second round through a different client shows the refresh applies to it too; only the
        // token is blanked and checked here.
        AppSettings.getInstance().setToken("");
        SERVER.server().expireAccessTokens();
        assertEquals(0, new APIXMediaSMS().getUnReadMessagesNumber().resultCode);
        assertEquals(token, AppSettings.getInstance().getToken());
    }
}
