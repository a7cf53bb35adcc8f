/*
 * Contract for turning a raw token string into a Spring Security Authentication.
 */
package lansaren.ember.monitor.impl.security;

import org.springframework.security.core.Authentication;

public interface TokenService {
    Authentication extract(String token);
}
