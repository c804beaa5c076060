package testing;

import com.ralvivo.pad.android.utils.AppSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.account.ui.StartupDialog;

/**
 * Base of the tests that drive the app on a landscape tablet against the stand-in server: each
 * test starts as a fresh install (AppState.fresh), in English, with the splash already seen; Glide
 * is let go after the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public abstract class FreshApp {

    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @Before
    public void freshInstall() {
        AppState.fresh();
        AppSettings.getInstance().setLanguage("en_US");
        StartupDialog.dismissed = true;
    }

    @AfterClass
    public static void leave() {
        AppState.leave();
    }
}
