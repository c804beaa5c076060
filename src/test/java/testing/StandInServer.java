package testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;

import portal.PortalServer;

/**
 * Runs the media-portal stand-in (stubs/server) in this JVM on a free loopback port and points the
 * app's three base URLs at it through the system properties ralvivo.api.url, ralvivo.ad.url and
 * ralvivo.auth.url. As a rule it starts before and stops after each test; as a class rule
 * ({@code @ClassRule public static final StandInServer SERVER = new StandInServer();}) it is up
 * before the application is created, which ApiClient's Retrofit needs.
 */
public class StandInServer extends ExternalResource {

    private PortalServer server;

    /**
     * One port for the whole test run: what the app builds once per process (ApiClient's Retrofit
     * and its APIs) keeps the URL of the first server, so every later one listens there too.
     */
    private static int port;

    /** Starts one outside a rule; call stop() when done. */
    public static StandInServer start() {
        StandInServer standIn = new StandInServer();
        standIn.before();
        return standIn;
    }

    @Override
    protected void before() {
        try {
            server = PortalServer.start(port);
            port = java.net.URI.create(server.url()).getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("ralvivo.api.url", server.url() + "/v1/");
        System.setProperty("ralvivo.ad.url", server.url() + "/ads/v1/");
        System.setProperty("ralvivo.auth.url", server.url() + "/");
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
            System.clearProperty("ralvivo.api.url");
            System.clearProperty("ralvivo.ad.url");
            System.clearProperty("ralvivo.auth.url");
        }
    }

    public String url() {
        return server.url();
    }

    /** The running server, for its test hooks (sentCode, markPaid, expireAccessTokens). */
    public PortalServer server() {
        return server;
    }

    /**
     * Runs body with the main API on a second stand-in whose data edit changed (or on port 1,
     * where nothing listens, when edit is null), then points the app back where it was.
     */
    public static void withApi(Consumer<JsonObject> edit, Runnable body) throws IOException {
        PortalServer other = null;
        String url = "http://127.0.0.1:1";
        if (edit != null) {
            JsonObject data;
            try (InputStreamReader in = new InputStreamReader(PortalServer.class.getResourceAsStream("portal-data.json"), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(in).getAsJsonObject();
            }
            edit.accept(data);
            other = PortalServer.start(0, new StringReader(data.toString()));
            url = other.url();
        }
        String api = System.getProperty("ralvivo.api.url");
        System.setProperty("ralvivo.api.url", url + "/v1/");
        try {
            body.run();
        } finally {
            System.setProperty("ralvivo.api.url", api);
            if (other != null) {
                other.stop();
            }
        }
    }
}
