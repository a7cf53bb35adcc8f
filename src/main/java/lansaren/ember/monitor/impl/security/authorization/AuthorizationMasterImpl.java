/*
 * Implements the user and permission checks by delegating to a security controller that is chosen
 * at startup from the configured authentication type. SIMPLE gets a file-backed controller, LDAP
 * gets an LDAP one, and NONE gets none. Every method first tests whether a controller exists.
 * Without one, name checks, password checks and permission checks all pass, and every permission
 * is listed. The controller field is written only in the post-construct step, so the checks depend
 * on that step having run.
 */
package lansaren.ember.monitor.impl.security.authorization;

import lansaren.ember.monitor.impl.settings.SecurityAuthorizationSettings;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.security.AccessControlException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationMasterImpl implements AuthorizationMaster {
    private static final Log LOGGER = LogFactory.getLog(AuthorizationMasterImpl.class);

    @Autowired
    private SecurityAuthorizationSettings config;

    /**
     * Stays null when the type is NONE, and every method below treats that null as a signal to
     * skip checking.
     */
    private DefaultSecurityController authorizationController;

    /**
     * Runs once after the settings are injected; the configured reload interval is handed to
     * whichever factory method the type selects.
     */
    @PostConstruct
    private void init() throws Exception {
        switch (config.getAuthenticationType()) {
            case SIMPLE:
                authorizationController = SecurityControllerFactory.createFile(config.getAuthenticationReloadInterval());
                break;
            case LDAP:
                authorizationController = SecurityControllerFactory.createLDAP(config.getAuthenticationReloadInterval());
                break;
            // No controller is created here, so from this point on all users, passwords and
            // permissions are accepted; only this warning records it.
            case NONE:
                LOGGER.warn().append("Security is not configured! UAC is not available!").commit();
                break;
        }
    }

    @Override
    public void checkUser(String username) {
        // Rejects only when all three conditions hold: a controller exists, unknown users are not
        // allowed, and the controller has no entry for the name. A null controller or the allow
        // flag lets any name through.
        if (authorizationController != null && !config.isAllowUnknownUsers() && authorizationController.getUser(username) == null)
            throw new BadCredentialsException("Unknown user '" + username + "'");
    }

    @Override
    public boolean checkUser(final String username, final String password) {
        if (authorizationController != null) {
            // A failed authentication is signalled by AccessControlException, which becomes a
            // false result. Any other exception from the controller is not caught and reaches the
            // caller.
            try {
                authorizationController.authenticate(username, password);
            } catch (AccessControlException e) {
                LOGGER.warn().append("User ").append(username).append(" authentication exception").append(e.getMessage()).commit();
                return false;
            }
        }
        // Reached on success or when there is no controller, so with NONE any password is
        // accepted.
        return true;
    }

    public void checkPermission(Principal user, Permission permission) {
        // Any exception the controller throws reaches the caller; with no controller the call does
        // nothing.
        if (authorizationController != null)
            authorizationController.checkPermission(user, permission.value());
    }

    public List<Permission> listPermissions(Principal user) {
        // A null principal yields a new empty list rather than null.
        if (user == null)
            return new ArrayList<>();

        // Tests each constant of Permission.ALL in declaration order, so the result keeps that
        // order. With no controller, all eight are returned, from HALT_RESUME_TRADING to
        // CHANGE_INSTRUMENT_PRICES.
        return Arrays.stream(Permission.ALL).filter(p -> hasPermission(user, p)).collect(Collectors.toList());
    }

    private boolean hasPermission(Principal user, Permission permission) {
        // The controller is asked with the permission's string value, the same string that
        // checkPermission passes.
        return authorizationController == null || authorizationController.hasPermission(user, permission.value());
    }
}
