/*
 * Builds the two DefaultSecurityController variants as anonymous subclasses. Both parse
 * security.conf afresh through settings() on each load(): one reads plain users and passwords, the
 * other queries an LDAP directory over JNDI. The LDAP variant keeps the parsed ldap section in a
 * field, so verify binds against the URL read by the latest load. A missing file makes load()
 * throw, which fails construction, or on a reload keeps the previous users.
 */
package lansaren.ember.monitor.impl.security.authorization;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;

import lansaren.ember.app.EmberAppInfo;
import lansaren.util.time.Interval;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Creates the security controllers of the SIMPLE and LDAP modes. Both read security.conf (HOCON)
 * in the home folder: its "users" section for SIMPLE, its "ldap" section for LDAP.
 */
public final class SecurityControllerFactory {

    /**
     * Resolved once, when the class is initialised, from EmberAppInfo.HOME_DIR.
     */
    public static final Path SETTINGS_FILE = Paths.get(EmberAppInfo.HOME_DIR, "security.conf");

    private SecurityControllerFactory() {
    }

    /**
     * users { NAME { password = "...", permissions = [ORDER_ENTRY, ...] } }
     */
    public static DefaultSecurityController createFile(Interval reloadInterval) throws Exception {
        return new DefaultSecurityController(reloadInterval) {
            @Override
            protected Map<String, Account> load() throws Exception {
                final ConfigObject users = settings().getObject("users");
                final Map<String, Account> accounts = new HashMap<>();
                // Each key under users becomes a user name. A user without password or permissions
                // makes getString or getStringList throw, so the whole load fails rather than
                // skipping that user.
                for (String name : users.keySet()) {
                    final Config user = ((ConfigObject) users.get(name)).toConfig();
                    accounts.put(name, new Account(user.getString("password"), new HashSet<>(user.getStringList("permissions"))));
                }
                return accounts;
            }

            @Override
            protected boolean verify(Account account, String password) {
                // Plain string equality between the stored password and the given one.
                return account.credential.equals(password);
            }
        };
    }

    /**
     * ldap { url = "ldap://host:port", users = "ou=people,...", groups = "ou=groups,..." } and,
     * when the directory refuses anonymous searches, bind-dn and bind-password. Users are the
     * entries with a uid under "users"; a user holds the permissions named by the cn of each group
     * under "groups" that lists the user as a member. A password is checked by binding as the user.
     */
    public static DefaultSecurityController createLDAP(Interval reloadInterval) throws Exception {
        return new DefaultSecurityController(reloadInterval) {
            // The constructor calls load() before any verify can run, so this is set before
            // connect reads url from it.
            private Config ldap;

            @Override
            protected Map<String, Account> load() throws Exception {
                ldap = settings().getConfig("ldap");
                final Map<LdapName, Account> byName = new HashMap<>();
                final Map<String, Account> accounts = new HashMap<>();
                // Binds with bind-dn and bind-password when bind-dn is set, otherwise connects
                // with no principal. If bind-password is absent, the credential passed is null.
                final DirContext context = connect(ldap.hasPath("bind-dn") ? ldap.getString("bind-dn") : null,
                        ldap.hasPath("bind-password") ? ldap.getString("bind-password") : null);
                try {
                    final NamingEnumeration<SearchResult> users = search(context, ldap.getString("users"), "(uid=*)", "uid");
                    while (users.hasMore()) {
                        final SearchResult user = users.next();
                        // The credential is the entry's full DN, which verify later uses as the
                        // bind principal.
                        final Account account = new Account(user.getNameInNamespace(), new HashSet<>());
                        // Keyed by uid; if two entries share a uid, the later one replaces the
                        // earlier.
                        accounts.put((String) user.getAttributes().get("uid").get(), account);
                        // byName is keyed by parsed LdapName, so member values match DNs that
                        // LdapName equality treats as the same even when their text differs, such
                        // as the case of attribute types.
                        byName.put(new LdapName(user.getNameInNamespace()), account);
                    }
                    final NamingEnumeration<SearchResult> groups = search(context, ldap.getString("groups"), "(cn=*)", "cn", "member", "uniqueMember");
                    while (groups.hasMore()) {
                        final SearchResult group = groups.next();
                        final String permission = (String) group.getAttributes().get("cn").get();
                        for (String type : new String[]{"member", "uniqueMember"}) {
                            final Attribute members = group.getAttributes().get(type);
                            // members is null when the group lacks that attribute. Members that
                            // match no user found above are ignored, but a malformed member DN
                            // makes new LdapName throw and fails the whole load.
                            for (int i = 0; members != null && i < members.size(); i++) {
                                final Account account = byName.get(new LdapName((String) members.get(i)));
                                if (account != null)
                                    account.permissions.add(permission);
                            }
                        }
                    }
                } finally {
                    // Closes the search context even when a search or a name parse throws.
                    context.close();
                }
                return accounts;
            }

            @Override
            protected boolean verify(Account account, String password) throws NamingException {
                try {
                    // A successful bind proves the password, and the context is closed at once.
                    // Only AuthenticationException counts as a wrong password; other
                    // NamingExceptions propagate, and authenticate turns them into an
                    // AccessControlException.
                    connect(account.credential, password).close();
                    return true;
                } catch (AuthenticationException e) {
                    return false;
                }
            }

            private DirContext connect(String principal, String password) throws NamingException {
                final Hashtable<String, Object> environment = new Hashtable<>();
                environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                environment.put(Context.PROVIDER_URL, ldap.getString("url"));
                if (principal != null) {
                    // With simple authentication, the principal and password are sent to the
                    // directory as given.
                    environment.put(Context.SECURITY_AUTHENTICATION, "simple");
                    environment.put(Context.SECURITY_PRINCIPAL, principal);
                    environment.put(Context.SECURITY_CREDENTIALS, password);
                }
                return new InitialDirContext(environment);
            }
        };
    }

    private static NamingEnumeration<SearchResult> search(DirContext context, String base, String filter, String... attributes) throws NamingException {
        final SearchControls controls = new SearchControls();
        // SUBTREE_SCOPE searches the base entry and everything below it, and only the listed
        // attributes are returned.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        return context.search(base, filter, controls);
    }

    private static Config settings() throws FileNotFoundException {
        // Checked before parsing so a missing file gives a clear FileNotFoundException. resolve()
        // substitutes references inside the file.
        if (!SETTINGS_FILE.toFile().isFile())
            throw new FileNotFoundException("No security settings at " + SETTINGS_FILE);
        return ConfigFactory.parseFile(SETTINGS_FILE.toFile()).resolve();
    }
}
