// Stand-in for the maker's ember Util: the user name of a request's principal.
package lansaren.ember;

import java.security.Principal;

public final class Util {

    private Util() {
    }

    public static String getUserName(final Principal user) {
        return user == null ? null : user.getName();
    }
}
