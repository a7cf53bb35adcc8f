/*
 * Supplies a UserDetails for any non-empty name, with an empty password and no authorities,
 * without looking the user up anywhere.
 */
package lansaren.ember.monitor.impl.security.legacy;

import java.util.ArrayList;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class MonitorUserDetailsService implements UserDetailsService {

    @Override
    public UserDetails loadUserByUsername(final String username) throws UsernameNotFoundException {
        // Null or empty names raise IllegalArgumentException, not UsernameNotFoundException; a
        // name made only of spaces passes this check.
        if (username == null || username.equals("")) {
            throw new IllegalArgumentException("Username cannot be blank.");
        }

        // Trimming comes after the check, so " bob " yields the user "bob".
        return new User(username.trim(), "", new ArrayList<>());
    }

}
