package app.account.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DeviceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (S20) with theme (A25) and language (A17), and the terms links (A24), from the signed-out Me tab. */
public class SettingsTest extends AccountTestBase {

    private static int image(View view) {
        Drawable background = view.getBackground();
        return shadowOf(background).getCreatedFromResId();
    }

    /** S20: the manifest's version and the device id shown; each switch starts from its stored flag and flips it. */
    @Test
    public void s20TogglesSettings() {
        AppSettings settings = AppSettings.getInstance();
        settings.setNetMobileRemind(true);
        settings.setNetMobile(false);
        HomeActivity home = openMe();
        clickRow(home, 2);
        assertEquals("v1.0", ((TextView) inDialog(R.id.settings_version_code)).getText().toString());
        assertEquals(DeviceUtil.getDeviceId().toUpperCase(), ((TextView) inDialog(R.id.settings_device_mac)).getText().toString());
        View video = inDialog(R.id.settings_allow_video_check_btn);
        assertEquals(R.mipmap.me_open_btn, image(video));
        click(video);
        assertFalse(settings.isNetMobileRemind());
        assertEquals(R.mipmap.me_close_btn, image(video));
        boolean notice = settings.isPlayContinuously(), skip = settings.isSkipIntro();
        click(inDialog(R.id.settings_allow_notice_check_btn));
        click(inDialog(R.id.settings_allow_skip_intro_check_btn));
        assertEquals(!notice, settings.isPlayContinuously());
        assertEquals(!skip, settings.isSkipIntro());
    }

    /** A25: a theme picked in settings is stored and the home screen redraws with it. */
    @Test
    public void a25PicksTheme() {
        HomeActivity home = openMe();
        clickRow(home, 2);
        click(inDialog(R.id.settings_background_color));
        click(inDialog(R.id.bg_blue));
        assertEquals(2, AppSettings.getInstance().getBackgroundColor());
        assertEquals(R.mipmap.me_select, image(inDialog(R.id.bg_blue_check_btn)));
        assertEquals(R.mipmap.mobi_bg2, image(home.findViewById(R.id.root_view)));
    }

    /** A17: Mongolian picked in settings is stored, applied and the screens are rebuilt in it, the app's own texts too; English brings them back. */
    @Test
    public void a17PicksLanguage() {
        HomeActivity home = openMe();
        clickRow(home, 2);
        click(inDialog(R.id.settings_language));
        click(inDialog(R.id.language_mob));
        assertEquals("mn_MN", AppSettings.getInstance().getLanguage());
        assertEquals("mn", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "sign_in".equals(i.getAction())));
        HomeActivity mn = openHome("Би");
        waitFor(() -> mn.findViewById(R.id.me_setting_content) != null);
        assertEquals("Нэвтрэх", ((TextView) mn.findViewById(R.id.sign_in_btn)).getText().toString());
        assertTrue(Screens.texts(mn.findViewById(R.id.me_setting_content)).contains("Тохиргоо"));
        clickRow(mn, 2);
        assertTrue(Screens.texts(inDialog(R.id.settings_language)).contains("Хэл"));
        click(inDialog(R.id.settings_language));
        click(inDialog(R.id.language_en));
        HomeActivity en = openMe();
        assertEquals("Sign in", ((TextView) en.findViewById(R.id.sign_in_btn)).getText().toString());
        assertTrue(Screens.texts(en.findViewById(R.id.me_setting_content)).contains("Settings"));
    }

    /** A24: the terms and privacy links open the web page with the server's addresses. */
    @Test
    public void a24OpensTermsAndPrivacy() {
        HomeActivity home = openMe();
        clickRow(home, 1);
        click(inDialog(R.id.terms_terms));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent terms = shadowOf(home).getNextStartedActivity();
        assertEquals("https://www.media-portal.example/terms", terms.getStringExtra("contentId"));
        assertEquals(home.getString(R.string.me_terms_of_service), terms.getStringExtra("title"));
        click(inDialog(R.id.terms_privacy_policy));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("https://www.media-portal.example/privacy", shadowOf(home).getNextStartedActivity().getStringExtra("contentId"));
    }
}
