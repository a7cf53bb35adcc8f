/*
 * Contract for pulling three things from a JWT: the claim map, the granted authorities and the
 * user name that the authentication converter uses to build its token.
 */
package lansaren.ember.monitor.impl.security.jwt;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;

public interface JwtExtractor {

    Map<String, Object> extractAttributes(Jwt jwt);

    Collection<GrantedAuthority> extractAuthorities(Jwt jwt);

    String extractUsername(Jwt jwt);
}
