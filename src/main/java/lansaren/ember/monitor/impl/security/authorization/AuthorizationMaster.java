/*
 * Contract for user and permission checks: whether a user name is known, whether a password is
 * accepted, asserting one permission, and listing the permissions a principal holds.
 */
package lansaren.ember.monitor.impl.security.authorization;

import java.security.Principal;
import java.util.List;

public interface AuthorizationMaster {

    void checkUser(String userName);

    boolean checkUser(final String userName, final String password);

    void checkPermission(Principal user, Permission permission);

    List<Permission> listPermissions(Principal user);
}
