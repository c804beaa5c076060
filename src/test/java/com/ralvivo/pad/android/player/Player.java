package com.ralvivo.pad.android.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.player.vod.VodDetailVideoView;
import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.acpi.APIXMediaProduct;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import app.playback.HeartBeatManager;
import app.playback.RecordManager;
import portal.PortalServer;
import testing.AppState;
import testing.Screens;
import testing.StandInServer;

/**
 * The VOD details page (VodDetailsActivity) opened on a title as ActivityLauncher.startWithPlayProgress
 * opens it, with its player; and a second device of the account.
 */
class Player {

    static final String ACCOUNT = "demo@media-portal.example";

    final ActivityController<VodDetailsActivity> controller;
    final VodDetailsActivity activity;
    final VodDetailVideoView video;

    /** Opens contentId with the resume point and episode the page's intent carries. */
    Player(String contentId, String playProgress, String playSort) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VodDetailsActivity.class).putExtra("contentId", contentId)
                .putExtra("play_progress", playProgress).putExtra("playsort", playSort);
        controller = Robolectric.buildActivity(VodDetailsActivity.class, open).setup();
        activity = controller.get();
        video = activity.findViewById(R.id.vod_video_player);
        // A pre-roll plays first: the title starts a second after it was asked for.
        for (long end = System.currentTimeMillis() + 10_000; video.getPlayUrl() == null && status() == null; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the page did not start playing");
            }
            Screens.settle();
            idleMainLooper(100, MILLISECONDS);
        }
    }

    /** The engine has the stream ready: what ExoPlayer reports once it could decode. */
    void prepared() {
        video.onPrepared();
        idleMainLooper();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idleMainLooper();
    }

    /** Back on the page: true when it closes the page. */
    boolean back() {
        activity.onBackPressed();
        return activity.isFinishing();
    }

    /** Clicks row position of the settings panel list listId, once laid out. */
    void clickItem(int listId, int position) {
        Screens.pass(Duration.ofMillis(100));
        ((RecyclerView) view(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Screens.pass(Duration.ofMillis(100));
    }

    /** The first view of type in the window. */
    <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The message of the overlay on the video, or null when none shows. */
    String status() {
        TextView message = activity.findViewById(R.id.status_message);
        return message == null || !message.isShown() ? null : message.getText().toString();
    }

    /** A fresh app with the demo account signed in; it plays on mobile data without asking. */
    static void signIn() {
        AppState.signIn();
        AppSettings.getInstance().setNetMobileRemind(true);
        // Nor are a heartbeat or play-time count left from an earlier test.
        HeartBeatManager.getInstance().stop();
        RecordManager.getInstance().resetRecord(false);
    }

    /** Rents contentId for 48 hours and has the payment go through. */
    static void rent(PortalServer server, String contentId) {
        ReturnDefaultElement order = new APIXMediaProduct().purchase("rent-48h", contentId, "vod", "ralvivo", "");
        if (order.resultCode == 0) {
            server.markPaid(order.orderId);
        }
    }

    /** Another tablet of the account (signed in with a code, as a new device must) starts contentId: the result code. */
    static int playOnOtherDevice(StandInServer server, String contentId) throws Exception {
        String login = "{\"account\":\"" + ACCOUNT + "\",\"password\":\"demo1234\",\"loginType\":\"\"}";
        String reply = post(server.url(), "user/login", login, "");
        if (code(reply) == 1064) {
            post(server.url(), "user/getCode", "{\"phoneOrEmail\":\"" + ACCOUNT + "\",\"purpose\":3}", "");
            post(server.url(), "user/checkCode", "{\"phoneOrEmail\":\"" + ACCOUNT + "\",\"code\":\"" + server.server().sentCode(ACCOUNT) + "\"}", "");
            reply = post(server.url(), "user/login", login, "");
        }
        String token = reply.replaceAll("(?s).*\"token\"\\s*:\\s*\"([^\"]*)\".*", "$1");
        return code(post(server.url(), "play/auth", "{\"contentId\":\"" + contentId + "\",\"contentType\":\"vod\",\"mode\":\"\"}", token));
    }

    private static int code(String reply) {
        return Integer.parseInt(reply.replaceAll("(?s).*\"resultCode\"\\s*:\\s*(-?\\d+).*", "$1"));
    }

    private static String post(String serverUrl, String call, String body, String token) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + "/v1/" + call))
                .header("X-deviceId", "tablet-2").header("X-languageCode", "mn_MN").header("X-token", token)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
