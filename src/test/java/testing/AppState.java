package testing;

import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.NetworkChangeMonitor;
import com.ralvivo.pad.android.utils.UserSession;
import com.tellato.xmedia.acpi.APIXMediaUser;
import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaApiUtil;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

import app.playback.PlayerUtils;
import app.ui.menu.LiveFragment;

/**
 * Robolectric makes a new Application for each test but keeps the app's static singletons from the
 * test before; fresh() drops those that hold the old Application's settings and connectivity, the
 * default event bus and the signed-in tokens, so each test starts as a newly installed app would
 * (the network monitor is registered again, as MainApplication does, for its onTerminate).
 */
public final class AppState {

    private AppState() {
    }

    public static void fresh() {
        try {
            for (Class<?> type : new Class<?>[] {AppSettings.class, NetworkChangeMonitor.class}) {
                clear(type, "instance");
            }
            // The cached connectivity service would be the last test's Application's.
            clear(PlayerUtils.class, "connectivityManager");
            // Screens of earlier tests (live pages) stay subscribed to the default bus and would get this test's events.
            clear(EventBus.class, "defaultInstance");
            // A live page paused by an earlier test would keep every live player paused.
            LiveFragment.paused = false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        NetworkChangeMonitor.getInstance().register();
        XMediaApiUtil.setUserToken("");
        XMediaApiUtil.setAccessToken("");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static int accounts;

    /** Glide keeps the Application it started with; it is let go for the tests that come after. */
    public static void leave() {
        com.bumptech.glide.Glide.tearDown();
    }

    /** Signs the seeded account in as LoginActivity does: the server's session, then the stored user. */
    public static void signIn() {
        signIn("demo@media-portal.example", "demo1234");
    }

    /** Signs in a new account (with its own read messages, favourites, history), made as sign-up makes one. */
    public static void signInNew(StandInServer standIn) {
        String account = "home" + ++accounts + "@example.com";
        APIXMediaUser user = new APIXMediaUser();
        user.getPhoneOrEmailCode(account, "", 0);
        user.checkPhoneOrEmailCode(account, standIn.server().sentCode(account));
        user.register(account, "pw12345", "", "", account, "", "", account, null, "");
        signIn(account, "pw12345");
    }

    private static void signIn(String account, String password) {
        ReturnDefaultElement reply = new APIXMediaUser().login(account, password, false, "", "", "");
        if (reply.resultCode != 0) {
            throw new AssertionError("sign-in refused: " + reply.resultCode);
        }
        UserSession.saveUserInfo(reply.userInfo);
        AppSettings.getInstance().setToken(reply.token);
        AppSettings.getInstance().setAccessToken(reply.accessToken);
    }
}
