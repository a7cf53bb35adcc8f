/*
 * Resolves trader, account and trader group names and ids through a TradersCache built from the
 * resolver and trading server settings. It is created when trader-name-resolver.enabled is true,
 * and @Primary puts it ahead of other TraderNameResolver beans. Two scheduled tasks drive the
 * cache through its poll and keepAlive methods. Id-to-name lookups fall back to the id they were
 * given. Name-to-id lookups either return the name or throw TradersCacheException, as allowUnknown
 * decides.
 */
package lansaren.ember.monitor.impl.services.users;

import lansaren.ember.monitor.impl.models.dto.users.AccountDto;
import lansaren.ember.monitor.impl.models.dto.users.TraderDto;
import lansaren.ember.monitor.impl.models.dto.users.TraderGroupDto;
import lansaren.ember.monitor.impl.settings.TraderNameResolverSettings;
import lansaren.ember.monitor.impl.settings.TradingServerSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "trader-name-resolver.enabled", havingValue = "true")
@Primary
public class TraderNameResolverService implements TraderNameResolver {
    /**
     * Wildcard value that every method returns unchanged without touching the cache.
     */
    public static final String ANY = "*";

    private final TraderNameResolverSettings resolverSettings;
    private final TradersCache tradersCache;

    @Autowired
    public TraderNameResolverService(TraderNameResolverSettings resolverSettings, TradingServerSettings settings, RestTemplateBuilder restTemplateBuilder) {
        this.resolverSettings = resolverSettings;
        this.tradersCache = new TradersCache(resolverSettings, settings, restTemplateBuilder);
    }

    /**
     * Fixed delay from trader-name-resolver.reloginIntervalMs, default 30000 ms, counted from the
     * end of one poll to the start of the next.
     */
    @Scheduled(fixedDelayString = "${trader-name-resolver.reloginIntervalMs:30000}")
    public void poll() {
        tradersCache.poll();
    }

    /**
     * Fixed delay from trader-name-resolver.keepAliveIntervalMs, default 1000 ms between runs.
     */
    @Scheduled(fixedDelayString = "${trader-name-resolver.keepAliveIntervalMs:1000}")
    public void keepAlive() {
        tradersCache.keepAlive();
    }

    public String getTraderName(String uuid) {
        if (ANY.equals(uuid)) {
            return uuid;
        }
        TraderDto trader = tradersCache.getTraderByUuid(uuid);
        // An id missing from the cache is returned unchanged in place of a name.
        if (trader == null) {
            return uuid;
        }
        return trader.getUsername();
    }

    public String getAccountName(String uuid) {
        if (ANY.equals(uuid)) {
            return uuid;
        }
        AccountDto accountDto = tradersCache.getAccountByUuid(uuid);
        if (accountDto == null) {
            return uuid;
        }
        return accountDto.getAccountName();
    }

    public String getTraderGroupName(String uuid) {
        if (ANY.equals(uuid)) {
            return uuid;
        }
        TraderGroupDto traderGroup = tradersCache.getTraderGroupByUuid(uuid);
        if (traderGroup == null) {
            return uuid;
        }
        return traderGroup.getTraderGroupName();
    }

    @Override
    public String getTraderUuid(String name) {
        if (ANY.equals(name)) {
            return name;
        }

        TraderDto trader = tradersCache.getTraderByName(name);
        if (trader == null) {
            // With allowUnknown the unmatched name is passed on as if it were an id; otherwise the
            // lookup fails with TradersCacheException.
            if (resolverSettings.getAllowUnknown()) {
                return name;
            }
            throw new TradersCacheException("Trader " + name + " not found.");
        }
        return trader.getUserId();
    }

    @Override
    public String getAccountUuid(String traderId, String name) {
        if (ANY.equals(name)) {
            return name;
        }

        // The trader found by traderId is passed with the name to the account lookup, so the
        // search goes through that trader.
        TraderDto trader = tradersCache.getTraderByUuid(traderId);
        AccountDto account = tradersCache.getAccountByName(trader, name);
        if (account == null) {
            if (resolverSettings.getAllowUnknown()) {
                return name;
            }
            throw new TradersCacheException("Account " + name + " not found.");
        }
        return account.getAccountId();
    }

    @Override
    public String getTraderGroupUuid(String traderId, String name) {
        if (ANY.equals(name)) {
            return name;
        }

        // Same trader-based lookup as getAccountUuid, here for trader groups.
        TraderDto trader = tradersCache.getTraderByUuid(traderId);
        TraderGroupDto traderGroup = tradersCache.getTraderGroupByName(trader, name);
        if (traderGroup == null) {
            if (resolverSettings.getAllowUnknown()) {
                return name;
            }
            throw new TradersCacheException("Trader Group " + name + " not found.");
        }
        return traderGroup.getTraderGroupId();
    }
}
