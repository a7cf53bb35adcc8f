/*
 * Identity resolver used when trader-name-resolver.enabled is false or absent: every name and id
 * is returned unchanged, so no lookup or exception happens. The opposite property value selects
 * TraderNameResolverService, so only one of the two is created.
 */
package lansaren.ember.monitor.impl.services.users;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "trader-name-resolver.enabled", havingValue = "false", matchIfMissing = true)
public class EmptyTraderNameResolver implements TraderNameResolver {
    public String getTraderName(String uuid) {
        return uuid;
    }

    public String getAccountName(String accountId) {
        return accountId;
    }

    public String getTraderGroupName(String uuid) {
        return uuid;
    }

    @Override
    public String getTraderUuid(String name) {
        return name;
    }

    @Override
    public String getAccountUuid(String traderId, String name) {
        return name;
    }

    @Override
    public String getTraderGroupUuid(String traderId, String name) {
        return name;
    }
}
