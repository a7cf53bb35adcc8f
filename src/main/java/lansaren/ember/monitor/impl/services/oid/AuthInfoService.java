package lansaren.ember.monitor.impl.services.oid;

import lansaren.ember.monitor.impl.models.dto.AuthInfoDto;

/**
 * Tells a client, before it logs in, where to get a token.
 */
public interface AuthInfoService {
    AuthInfoDto getAuthInfo();
}
