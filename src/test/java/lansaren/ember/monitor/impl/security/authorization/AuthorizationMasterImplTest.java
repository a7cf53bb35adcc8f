/*
 * Builds AuthorizationMasterImpl in a small Spring context, with SecurityAuthorizationSettings
 * bound from the given properties, one fresh context per property set. It checks each
 * authentication type: NONE grants everything, SIMPLE reads users from the settings file, and LDAP
 * checks an in-memory directory. Tests write SecurityControllerFactory.SETTINGS_FILE before
 * starting a context, and the file is deleted after each test so no test sees another's users. A
 * last test checks that GlobalExceptionHandler answers a refused permission with 403.
 */
package lansaren.ember.monitor.impl.security.authorization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import lansaren.ember.monitor.impl.error.ApiError;
import lansaren.ember.monitor.impl.error.GlobalExceptionHandler;
import lansaren.ember.monitor.impl.settings.SecurityAuthorizationSettings;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.nio.file.Files;
import java.security.AccessControlException;
import java.security.Principal;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;

class AuthorizationMasterImplTest {

    /**
     * Principal has one abstract method, getName, so a lambda returning "alice" is a complete
     * principal.
     */
    private static final Principal ALICE = () -> "alice";

    /**
     * Only configuration-property binding is auto-configured. The master therefore sees just the
     * bound settings and the files it reads, with no other beans.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
            .withUserConfiguration(SecurityAuthorizationSettings.class, AuthorizationMasterImpl.class);

    @AfterEach
    void removeSettings() throws Exception {
        // deleteIfExists, because the NONE and 403 tests never write the file.
        Files.deleteIfExists(SecurityControllerFactory.SETTINGS_FILE);
    }

    @Test
    void noneGrantsEveryPermission() {
        // Under NONE, the permission list is just ALL, and both checks pass for any user. Even a
        // made-up user with any password is accepted.
        withMaster(master -> {
            assertThat(master.listPermissions(ALICE)).containsExactly(Permission.ALL);
            master.checkPermission(ALICE, Permission.ORDER_ENTRY);
            master.checkUser("anyone");
            assertThat(master.checkUser("anyone", "any")).isTrue();
        }, "security.oauth2.authentication-type=NONE");
    }

    @Test
    void simpleReadsUsersFromFile() throws Exception {
        // alice has a password and ORDER_ENTRY as her only permission.
        writeSettings("users { alice { password = secret, permissions = [ORDER_ENTRY] } }");
        withMaster(this::assertAliceMayOnlyEnterOrders, "security.oauth2.authentication-type=SIMPLE");
        // With allow-unknown-users set, checkUser for the unknown bob passes. Without it,
        // assertAliceMayOnlyEnterOrders shows bob refused with BadCredentialsException.
        withMaster(master -> master.checkUser("bob"),
                "security.oauth2.authentication-type=SIMPLE", "security.oauth2.allow-unknown-users=true");
    }

    @Test
    void ldapChecksUsersAgainstDirectory() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking in the in-memory server, so the bare entries
        // below need not satisfy a full standard schema.
        config.setSchema(null);
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: uid=alice,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: secret");
        // The group's cn is the permission name and alice is its only member. This is how she ends
        // up with ORDER_ENTRY alone, the same result the SIMPLE file gives.
        server.add("dn: cn=ORDER_ENTRY,dc=example,dc=com", "objectClass: groupOfNames", "cn: ORDER_ENTRY", "member: uid=alice,dc=example,dc=com");
        server.startListening();
        try {
            // Users and groups are both looked up under the one base entry. The URL uses the port
            // the server picked when it started listening.
            writeSettings("ldap { url = \"ldap://localhost:" + server.getListenPort() + "\", users = \"dc=example,dc=com\", groups = \"dc=example,dc=com\" }");
            withMaster(this::assertAliceMayOnlyEnterOrders, "security.oauth2.authentication-type=LDAP");
        } finally {
            // In finally, so a failed assertion still stops the server. true also closes its open
            // client connections.
            server.shutDown(true);
        }
    }

    @Test
    void refusedPermissionAnswers403WithApiError() {
        // Called directly, with no Spring context: the handler alone turns the exception into a
        // 403 whose ApiError carries the exception's message.
        final ResponseEntity<ApiError> response = new GlobalExceptionHandler().handleException(new AccessControlException("no permission"));
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(response.getBody().getMessage()).isEqualTo("no permission");
    }

    /**
     * Shared by SIMPLE and LDAP. A permission alice lacks raises AccessControlException, and
     * listPermissions returns exactly ORDER_ENTRY. The two-argument checkUser answers true or
     * false for the password. The one-argument checkUser throws BadCredentialsException for an
     * unknown user instead of returning.
     */
    private void assertAliceMayOnlyEnterOrders(AuthorizationMaster master) {
        master.checkPermission(ALICE, Permission.ORDER_ENTRY);
        assertThatThrownBy(() -> master.checkPermission(ALICE, Permission.ORDER_CANCEL)).isInstanceOf(AccessControlException.class);
        assertThat(master.listPermissions(ALICE)).containsExactly(Permission.ORDER_ENTRY);
        assertThat(master.checkUser("alice", "secret")).isTrue();
        assertThat(master.checkUser("alice", "wrong")).isFalse();
        master.checkUser("alice");
        assertThatThrownBy(() -> master.checkUser("bob")).isInstanceOf(BadCredentialsException.class);
    }

    private void withMaster(Consumer<AuthorizationMaster> check, String... properties) {
        runner.withPropertyValues(properties).run(context -> {
            // Checked first, so a binding or startup error is reported as such rather than as a
            // missing bean.
            assertThat(context).hasNotFailed();
            check.accept(context.getBean(AuthorizationMaster.class));
        });
    }

    private static void writeSettings(String text) throws Exception {
        // The parent directory may not exist yet in a fresh working tree. The settings text is
        // plain ASCII, so the default charset of getBytes does not change it.
        Files.createDirectories(SecurityControllerFactory.SETTINGS_FILE.getParent());
        Files.write(SecurityControllerFactory.SETTINGS_FILE, text.getBytes());
    }
}
