package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import com.ralvivo.pad.android.utils.AppSettings;

import testing.Screens;
import testing.StandInServer;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in server. The process
 * starts as the manifest says (MainApplication), then the launcher activity, or the activity named
 * by -Dstart.activity (a class name, or a simple name under the app's activity package) with the
 * string extras of -Dstart.extras=key=value,... ("true"/"false" as booleans). Once the screen has
 * loaded (and -Dstart.seconds of simulated time, default 1, have passed) it prints the visible
 * texts of each window and writes a PNG of each under target/start/. -Dstart.language=en_US starts
 * it as if that language had been chosen in Settings before (the default, mn_MN, shows the top
 * menu as icons only, and the data's images cannot be fetched here).
 *
 *     mvn -q test -Dtest=AppStart [-Dstart.language=en_US] [-Dstart.activity=SearchActivity] [-Dstart.extras=contentId=m1]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // OkHttp's request log (ApiClient logs every body) would drown the screen's texts.
        java.util.logging.Logger.getLogger("okhttp3.OkHttpClient").setLevel(java.util.logging.Level.WARNING);
        String language = System.getProperty("start.language", "");
        if (!language.isEmpty()) {
            AppSettings.getInstance().setLanguage(language);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
            name = launchers.get(0).activityInfo.name;
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (!name.contains(".")) {
            name = app.getPackageName() + ".activity." + name;
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(pair.substring(0, eq), Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(pair.substring(0, eq), value);
                }
            }
        }
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        System.out.println("Server " + SERVER.url() + ", application " + app.getClass().getName() + ", activity " + name);
        Activity activity = Robolectric.buildActivity(type, intent.setClassName(app, name)).setup().get();
        Screens.settle();
        Screens.pass(Duration.ofSeconds(Long.getLong("start.seconds", 1)));

        File dir = new File("target/start");
        show(type.getSimpleName(), activity.getWindow().getDecorView(), new File(dir, type.getSimpleName() + ".png"));
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                n++;
                show("dialog " + n + " over it", dialog.getWindow().getDecorView(), new File(dir, type.getSimpleName() + "-dialog-" + n + ".png"));
            }
        }
    }

    private static void show(String title, android.view.View root, File png) throws Exception {
        Screens.png(root, png);
        System.out.println("== " + title + " (" + png.getPath() + ")");
        for (String text : Screens.texts(root)) {
            System.out.println("  " + text.replace("\n", " / "));
        }
    }
}
