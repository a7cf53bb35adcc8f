/*
 * Caches the account map that a subclass's load() builds and answers lookups from it. Every lookup
 * goes through accounts(), which calls load() again once reloadIntervalMs has passed since the
 * last attempt. Subclasses supply load() and verify(). authenticate and checkPermission refuse by
 * throwing AccessControlException, while getUser and hasPermission return null or false.
 */
package lansaren.ember.monitor.impl.security.authorization;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.time.Interval;

import java.security.AccessControlException;
import java.security.Principal;
import java.util.Map;
import java.util.Set;

/**
 * Users, their credentials and their permissions (Permission values) from a source that is read
 * again once the reload interval has passed. A failed reload keeps the users read before.
 */
public abstract class DefaultSecurityController {
    private static final Log LOGGER = LogFactory.getLog(DefaultSecurityController.class);

    /**
     * One user: the credential is what verify checks the password against (a password, or a
     * directory entry's name), and the permissions are Permission values.
     */
    protected static final class Account {
        final String credential;
        final Set<String> permissions;

        protected Account(String credential, Set<String> permissions) {
            this.credential = credential;
            this.permissions = permissions;
        }
    }

    private final long reloadIntervalMs;
    private Map<String, Account> accounts;
    private long loadTime;

    /**
     * A failing first load() throws out of the constructor, unlike a failing reload, so no
     * controller is built without users.
     */
    protected DefaultSecurityController(Interval reloadInterval) throws Exception {
        this.reloadIntervalMs = reloadInterval.toMilliseconds();
        this.accounts = load();
        this.loadTime = System.currentTimeMillis();
    }

    protected abstract Map<String, Account> load() throws Exception;

    protected abstract boolean verify(Account account, String password) throws Exception;

    /**
     * Returns the same name string when the user exists, otherwise null; a null name never reaches
     * the map.
     */
    public Object getUser(String name) {
        return name == null ? null : accounts().containsKey(name) ? name : null;
    }

    public void authenticate(String user, String password) {
        final Account account = user == null ? null : accounts().get(user);
        boolean verified;
        try {
            // This short-circuits: an unknown user, or a null or empty password, fails without
            // calling verify, so verify never sees an empty password.
            verified = account != null && password != null && !password.isEmpty() && verify(account, password);
        } catch (Exception e) {
            // Any exception from verify becomes an AccessControlException that carries only the
            // message text, so the original stack trace is dropped.
            throw new AccessControlException("Authentication of user '" + user + "' failed: " + e.getMessage());
        }
        if (!verified)
            throw new AccessControlException("Wrong user name or password for user '" + user + "'");
    }

    public boolean hasPermission(Principal user, String permission) {
        final Account account = user == null ? null : accounts().get(user.getName());
        return account != null && account.permissions.contains(permission);
    }

    public void checkPermission(Principal user, String permission) {
        if (!hasPermission(user, permission))
            throw new AccessControlException("User '" + (user == null ? null : user.getName()) + "' has no permission " + permission);
    }

    /**
     * Synchronized so concurrent callers neither reload twice nor see loadTime and accounts out of
     * step. load() runs under this lock and blocks other lookups until it finishes.
     */
    private synchronized Map<String, Account> accounts() {
        final long now = System.currentTimeMillis();
        // loadTime moves forward even when load() fails, so a broken source is retried only after
        // another full interval. For example, with 60000 ms, a failure at t=60000 makes the next
        // attempt at t=120000.
        if (now - loadTime >= reloadIntervalMs) {
            loadTime = now;
            try {
                accounts = load();
            } catch (Exception e) {
                LOGGER.warn().append("Users could not be read again, keeping the previous ones: ").append(e).commit();
            }
        }
        return accounts;
    }
}
