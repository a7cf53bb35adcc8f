/*
 * Holds the authorization settings bound from the "security.oauth2" prefix: the authorization
 * type, how often authentication data reloads, and whether unknown users are allowed. Any property
 * left unset keeps its field default.
 */
package lansaren.ember.monitor.impl.settings;

import lansaren.ember.monitor.impl.security.authorization.AuthorizationType;
import lansaren.util.time.Interval;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "security.oauth2")
public class SecurityAuthorizationSettings {

    /**
     * With nothing configured: no authorization, hourly reload, and unknown users not allowed.
     */
    private AuthorizationType authenticationType = AuthorizationType.NONE;
    private Interval authenticationReloadInterval = Interval.HOUR;
    private boolean allowUnknownUsers = false;

    public AuthorizationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthorizationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public Interval getAuthenticationReloadInterval() {
        return authenticationReloadInterval;
    }

    /**
     * The setter takes text and converts it with Interval.valueOf, so its argument type differs
     * from the getter's return type.
     */
    public void setAuthenticationReloadInterval(String reloadInterval) {
        this.authenticationReloadInterval = Interval.valueOf(reloadInterval);
    }

    public boolean isAllowUnknownUsers() {
        return allowUnknownUsers;
    }

    public void setAllowUnknownUsers(boolean allowUnknownUsers) {
        this.allowUnknownUsers = allowUnknownUsers;
    }
}
