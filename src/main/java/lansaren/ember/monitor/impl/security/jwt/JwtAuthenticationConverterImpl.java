/*
 * Converts a decoded JWT into the authentication token that Spring Security keeps for the request.
 * The injected extractor supplies the claims, the authorities and the user name. The user name is
 * vetted by the authorization master. A new Jwt is then assembled from the original token value
 * and headers, with the extracted attributes as its claims.
 */
package lansaren.ember.monitor.impl.security.jwt;

import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

@Component
public class JwtAuthenticationConverterImpl implements Converter<Jwt, AbstractAuthenticationToken> {

    private final JwtExtractor jwtExtractor;
    private final AuthorizationMaster authorizationMaster;

    @Autowired
    public JwtAuthenticationConverterImpl(JwtExtractor jwtExtractor, AuthorizationMaster authorizationMaster) {
        this.jwtExtractor = jwtExtractor;
        this.authorizationMaster = authorizationMaster;
    }

    @Override
    public AbstractAuthenticationToken convert(Jwt jwt) {
        Map<String, Object> attributes = jwtExtractor.extractAttributes(jwt);
        Collection<GrantedAuthority> authorities = jwtExtractor.extractAuthorities(jwt);
        String name = jwtExtractor.extractUsername(jwt);
        // Runs before the token is built, so an unknown user aborts the conversion with the
        // checker's exception and no authentication is produced.
        authorizationMaster.checkUser(name);

        // The rebuilt Jwt keeps the original token string and headers, but its claims are only the
        // extracted attributes, not the original set. The extracted name becomes the token's
        // principal name.
        return new JwtAuthenticationToken(
                Jwt.withTokenValue(jwt.getTokenValue())
                        .claims(c -> c.putAll(attributes))
                        .headers(h -> h.putAll(jwt.getHeaders()))
                        .build(),
                authorities,
                name
        );
    }
}
