/*
 * Runs the trader name resolver against a local HTTP trading server that is started once for the
 * class and shared by every test. The resolver helper builds settings for either an API-key login
 * or an OAuth operator login and polls once before handing the resolver back. The tests then check
 * id-to-name and name-to-id lookups, and how strict and lenient resolvers treat unknown or
 * ambiguous names. The last test checks that an API-key relogin against a silent socket ends at
 * the read timeout.
 */
package lansaren.ember.monitor.impl.services.users;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;
import lansaren.ember.monitor.impl.settings.TraderNameResolverSettings;
import lansaren.ember.monitor.impl.settings.TradingServerApiKeySettings;
import lansaren.ember.monitor.impl.settings.TradingServerSettings;
import tradingserver.TradingServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.web.client.RestTemplateBuilder;

/**
 * The resolver against the trading-server stand-in and its data file (stubs/tradingserver).
 */
class TraderNameResolverServiceTest {

    /**
     * These ids are compared as written, in upper case, against what the resolver returns, so they
     * have to be the ones in TradingServer.DATA_FILE.
     */
    private static final String ALICE = "EBC1CFE7-361D-4C42-80B4-465AE3969134";
    private static final String BOB = "44086651-5474-4509-A918-754BE0CD5B47";
    private static final String CAROL = "E3632828-D381-4592-B994-1C590C0314EC";
    private static final String BOB_MAIN = "1F0B6C2D-4E8A-4C1B-9D3E-2A5F7B8C9D01";
    private static final String ALICE_HEDGE = "77C7DFDA-F256-40C2-8A31-0ECBB717B63A";
    private static final String DESK_B = "AD57B0B6-DF11-4008-9E97-C8A7114EEFB1";
    private static final String CAROLS_DESK_A = "49022234-C9BC-4C2F-A793-1DCA3B2690FB";

    private static HttpServer server;

    @BeforeAll
    static void startTradingServer() throws Exception {
        // Port 0 lets the system pick a free port; resolver() reads the real one back from
        // server.getAddress().
        server = TradingServer.start(0, TradingServer.DATA_FILE);
    }

    @AfterAll
    static void stopTradingServer() {
        // A delay of zero stops the server at once, without waiting for exchanges still in
        // progress.
        server.stop(0);
    }

    /**
     * Runs once with the operator OAuth login (false) and once with the API-key login (true); both
     * must resolve the same data.
     */
    @ParameterizedTest(name = "api key: {0}")
    @ValueSource(booleans = {false, true})
    void resolvesIdsAndNamesAfterLogin(boolean apiKey) throws Exception {
        final TraderNameResolverService resolver = resolver(apiKey, false);
        // The id is passed in lower case and still matches, so id lookups are expected to ignore
        // case.
        assertThat(resolver.getTraderName(ALICE.toLowerCase())).isEqualTo("alice");
        assertThat(resolver.getAccountName(ALICE_HEDGE)).isEqualTo("Hedge");
        assertThat(resolver.getTraderGroupName(DESK_B)).isEqualTo("Desk B");
        assertThat(resolver.getTraderUuid("bob")).isEqualTo(BOB);
        // Account and group names are looked up within one trader, given by uuid.
        assertThat(resolver.getAccountUuid(BOB, "Main")).isEqualTo(BOB_MAIN);
        assertThat(resolver.getTraderGroupUuid(BOB, "Desk B")).isEqualTo(DESK_B);
    }

    @Test
    void unknownAndAmbiguousNames() throws Exception {
        final TraderNameResolverService strict = resolver(false, false);
        // An unknown id comes back unchanged even when allowUnknown is false, and the account name
        // "*" passes through as well.
        assertThat(strict.getTraderName("0000")).isEqualTo("0000");
        assertThat(strict.getAccountUuid(ALICE, "*")).isEqualTo("*");
        // "ali" is only a prefix of alice and must fail, so names are matched whole.
        assertThatThrownBy(() -> strict.getTraderUuid("ali")).hasMessage("Trader ali not found.");
        assertThatThrownBy(() -> strict.getTraderUuid("sam")).hasMessage("Trader sam not found.");
        assertThatThrownBy(() -> strict.getAccountUuid(ALICE, "Spare")).hasMessage("Account Spare not found.");
        assertThat(strict.getTraderGroupUuid(CAROL, "Desk A")).isEqualTo(CAROLS_DESK_A);
        // Carol sees a single Desk A, while Bob's lookup of that name is expected to find two
        // groups and refuse to choose.
        assertThatThrownBy(() -> strict.getTraderGroupUuid(BOB, "Desk A")).hasMessage("Found 2 trader groups with name Desk A");

        // With allowUnknown set, unknown names come back unchanged, even under a trader id the
        // server does not know.
        final TraderNameResolverService lenient = resolver(false, true);
        assertThat(lenient.getTraderUuid("sam")).isEqualTo("sam");
        assertThat(lenient.getAccountUuid(ALICE, "Spare")).isEqualTo("Spare");
        assertThat(lenient.getAccountUuid("0000", "Main")).isEqualTo("Main");
        assertThat(lenient.getTraderGroupUuid(BOB, "Desk C")).isEqualTo("Desk C");
    }

    @Test
    void apiKeyLoginGivesUpAtTheReadTimeout() throws Exception {
        // The socket is bound with a backlog but never accepted or answered, so the connection can
        // open while no HTTP reply ever comes and only the 300 ms read timeout ends the call.
        try (ServerSocket silent = new ServerSocket(0)) {
            final TradingServerSettings settings = new TradingServerSettings();
            settings.setUrl("http://127.0.0.1:" + silent.getLocalPort());
            settings.setReadTimeoutMs(300);
            settings.setApiKey(new TradingServerApiKeySettings());
            settings.getApiKey().setApiKeyId("monitor-key");
            final DtsRestService dts = new ApiKeyDtsRestServiceImpl(settings, new RestTemplateBuilder());
            // The preemptive ten-second limit turns a read timeout that is not applied into a test
            // failure rather than a hung build.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThatThrownBy(dts::tryRelogin).hasMessageContaining("timed out"));
        }
    }

    /**
     * Builds a resolver for the shared server and polls it once before returning, so each test
     * starts from a resolver that has already polled.
     */
    private static TraderNameResolverService resolver(boolean apiKey, boolean allowUnknown) throws Exception {
        final String url = "http://127.0.0.1:" + server.getAddress().getPort();
        final TradingServerSettings settings = new TradingServerSettings();
        settings.setUrl(url);
        if (apiKey) {
            final TradingServerApiKeySettings key = new TradingServerApiKeySettings();
            key.setApiKeyId("monitor-key");
            // The private key is read from a path relative to the working directory, so the tests
            // expect to run from the project root.
            key.setPrivateKey(Files.readString(Paths.get("stubs", "tradingserver", "api-key.pem")));
            settings.setApiKey(key);
        } else {
            final TradingServerSettings.Auth auth = new TradingServerSettings.Auth();
            // The token endpoint is on the same local server, with operator credentials and a
            // client id and secret sent by the Basic method.
            auth.setLoginUrl(url + "/oauth/token");
            auth.setOperatorLogin("operator");
            auth.setOperatorPassword("operator-password");
            auth.setClientId("ember-monitor");
            auth.setClientSecret("monitor-secret");
            auth.setAuthMethod("Basic");
            settings.setAuth(auth);
        }
        final TraderNameResolverSettings resolverSettings = new TraderNameResolverSettings();
        resolverSettings.setAllowUnknown(allowUnknown);
        final TraderNameResolverService resolver = new TraderNameResolverService(resolverSettings, settings, new RestTemplateBuilder());
        resolver.poll();
        return resolver;
    }
}
