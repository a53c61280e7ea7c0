package pl.fenrator.myfundpl20;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/**
 * Base of the tests that talk to the app's server: starts the replacement server before each test
 * and points AppLanguage.apiUrl at it; stops it after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /** The setting AppLanguage.apiUrl reads (AppLanguage.API_PROPERTY). */
    protected static final String API = "myfund.api";
    protected ReplacementServer server;

    @Before
    public void startServer() {
        server = ReplacementServer.start();
        System.setProperty(API, server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(API);
        server.stop();
    }
}
