package lansaren.ember.monitor.impl.security.jwt;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimNames;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.stereotype.Component;

/**
 * The user name is the standard "preferred_username" claim, or the subject when that is absent;
 * the authorities are the token's scopes; the attributes are all its claims.
 */
@Component
public class JwtExtractorImpl implements JwtExtractor {

    private static final String USERNAME_CLAIM = "preferred_username";

    private final JwtGrantedAuthoritiesConverter authoritiesConverter = new JwtGrantedAuthoritiesConverter();

    @Override
    public Map<String, Object> extractAttributes(Jwt jwt) {
        return jwt.getClaims();
    }

    @Override
    public Collection<GrantedAuthority> extractAuthorities(Jwt jwt) {
        return authoritiesConverter.convert(jwt);
    }

    @Override
    public String extractUsername(Jwt jwt) {
        final String name = jwt.getClaimAsString(USERNAME_CLAIM);
        return name != null ? name : jwt.getClaimAsString(JwtClaimNames.SUB);
    }
}
