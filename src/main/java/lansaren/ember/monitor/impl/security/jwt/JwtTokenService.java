/*
 * Turns a raw header value into an Authentication in two steps. It strips an optional scheme
 * prefix and decodes the token, then hands the decoded token to the same converter the HTTP
 * resource server uses.
 */
package lansaren.ember.monitor.impl.security.jwt;

import lansaren.ember.monitor.impl.security.TokenService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.stereotype.Service;

/**
 * Decodes a bearer token with the resource server's decoder, then converts it as HTTP requests are.
 */
@Service
public class JwtTokenService implements TokenService {

    private static final String BEARER = "Bearer ";

    private final JwtDecoder jwtDecoder;
    private final JwtAuthenticationConverterImpl converter;

    @Autowired
    public JwtTokenService(JwtDecoder jwtDecoder, JwtAuthenticationConverterImpl converter) {
        this.jwtDecoder = jwtDecoder;
        this.converter = converter;
    }

    @Override
    public Authentication extract(String token) {
        // The prefix match ignores case, so "bearer abc" and "Bearer abc" both yield "abc", and a
        // value without the prefix is decoded whole. A null token throws NullPointerException.
        final String value = token.regionMatches(true, 0, BEARER, 0, BEARER.length()) ? token.substring(BEARER.length()) : token;
        // Decoding or validation failures surface as the decoder's own exceptions, such as
        // JwtException.
        return converter.convert(jwtDecoder.decode(value.trim()));
    }
}
