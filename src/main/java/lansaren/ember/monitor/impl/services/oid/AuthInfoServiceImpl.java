/*
 * Builds one AuthInfoDto at construction from three property values and returns that same instance
 * on every call.
 */
package lansaren.ember.monitor.impl.services.oid;

import lansaren.ember.monitor.impl.models.dto.AuthInfoDto;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The auth info comes from the settings: auth-info.type, auth-info.url and auth-info.client-id.
 */
@Service
public class AuthInfoServiceImpl implements AuthInfoService {

    private final AuthInfoDto authInfo;

    /**
     * Defaults apply when a property is unset: type becomes JWT, and url and client id become
     * empty strings.
     */
    public AuthInfoServiceImpl(@Value("${auth-info.type:JWT}") String type,
                               @Value("${auth-info.url:}") String url,
                               @Value("${auth-info.client-id:}") String clientId) {
        this.authInfo = new AuthInfoDto(type, url, clientId);
    }

    @Override
    public AuthInfoDto getAuthInfo() {
        return authInfo;
    }
}
