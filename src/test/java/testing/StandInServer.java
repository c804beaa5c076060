package testing;

import java.io.IOException;
import java.io.UncheckedIOException;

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
}
