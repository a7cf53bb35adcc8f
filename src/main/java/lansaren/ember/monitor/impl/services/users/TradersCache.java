/*
 * Resolves traders, accounts and trader groups through a REST service and keeps the results in
 * memory. Traders and accounts are loaded lazily on their first lookup and stored under
 * upper-cased ids. A trader lookup also fills the other trader cache and the account cache. Trader
 * groups are loaded eagerly by refreshCaches, which walks brokers, then business units, then user
 * groups, and then swaps in fresh maps. poll drives these refreshes, and failed lookups give null.
 */
package lansaren.ember.monitor.impl.services.users;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import lansaren.ember.monitor.impl.models.dto.users.AccountDto;
import lansaren.ember.monitor.impl.models.dto.users.TraderDto;
import lansaren.ember.monitor.impl.models.dto.users.TraderGroupDto;
import lansaren.ember.monitor.impl.settings.TraderNameResolverSettings;
import lansaren.ember.monitor.impl.settings.TradingServerSettings;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.time.Interval;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.web.client.RestTemplateBuilder;

public class TradersCache {

    private static final Log LOGGER = LogFactory.getLog(TradersCache.class);

    private static final String GET_TRADER_PREFIX = "/api/v1/users";
    private static final String GET_TRADER_UUID_PREFIX = "/api/v1/users/by-filter";
    private static final String GET_ACCOUNT_PREFIX = "/api/v1/user-accounts";
    private static final String GET_ACCOUNT_FOR_USER_PREFIX = "/api/v1/user-accounts/for-user";
    private static final String GET_BROKERS_PREFIX = "/api/v1/brokers";
    private static final String GET_BUSINESS_UNITS_PREFIX = "/api/v1/business-units/for-broker";
    private static final String GET_USER_GROUPS_PREFIX = "/api/v1/user-groups/for-business-unit";

    private static class UserRequestDto {
        @JsonProperty("username")
        String            username;
        @JsonProperty("user_id")
        String            userId;
        @JsonProperty("user_group_id")
        String            userGroupId;
    }

    private static class AccountRequestDto {
        @JsonProperty("account_id")
        String            accountId;
        @JsonProperty("user_id")
        String            userId;
        @JsonProperty("account_name")
        String            accountName;
    }

    private static class UserGroupRequestDto {
        @JsonProperty("user_group_id")
        String            userGroupId;
        @JsonProperty("user_group_name")
        String            userGroupName;
    }

    private static class BrokerRequestDto {
        @JsonProperty("broker_id")
        String            brokerId;
    }

    private static class BusinessUnitRequestDto {
        @JsonProperty("business_unit_id")
        String            businessUnitId;
    }

    /**
     * Values are Optional so that a missing or failed lookup can be cached as empty, which a Guava
     * cache cannot do with null. An empty entry stays until refreshCaches invalidates everything.
     * The uuid caches use upper-cased keys, while nameToTrader keeps usernames as given.
     */
    private final Cache<String, Optional<TraderDto>> uuidToTrader = CacheBuilder.newBuilder().build();
    private final Cache<String, Optional<TraderDto>> nameToTrader = CacheBuilder.newBuilder().build();
    private final Cache<String, Optional<AccountDto>> uuidToAccount = CacheBuilder.newBuilder().build();

    /**
     * Each map is replaced whole by refreshCaches, never edited in place, so a reader sees either
     * the old map or the new one. Both stay empty until the first refresh.
     */
    private volatile ConcurrentHashMap<String, TraderGroupDto> uuidToTraderGroup = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, List<TraderGroupDto>> nameToTraderGroup = new ConcurrentHashMap<>();
    /**
     * Starts at zero, so when an interval is set, the first poll while logged in always refreshes.
     */
    private volatile long lastCacheClear;

    private final TradingServerSettings settings;
    private final DtsRestService restService;
    /**
     * Null when no interval is configured; then only a true result from tryRelogin triggers a
     * refresh.
     */
    private final Long cacheClearInterval;

    /**
     * An apiKey takes precedence over an auth group; with neither set, construction fails.
     */
    public TradersCache(TraderNameResolverSettings resolverSettings, TradingServerSettings settings, RestTemplateBuilder restTemplateBuilder) {
        Interval interval = resolverSettings.getCacheClearInterval();
        this.cacheClearInterval = interval != null ? interval.toMilliseconds() : null;
        this.settings = settings;
        if (settings.getApiKey() != null) {
            this.restService = new ApiKeyDtsRestServiceImpl(settings, restTemplateBuilder);
        } else if (settings.getAuth() != null) {
            this.restService = new DtsRestServiceImpl(settings, restTemplateBuilder);
        } else {
            throw new RuntimeException("Invalid trading-server settings: specify 'trading-server.apiKey' or 'trading-server.auth' settings group");
        }
    }

    /**
     * Worked example: with a 60000 ms interval and a last clear at 1000000, a poll at 1061000 sees
     * 61000 > 60000 and refreshes. If refreshCaches returns early because the service is not
     * logged in, lastCacheClear is left unchanged, so the next poll tries again.
     */
    void poll() {
        if (restService.tryRelogin()) {
            refreshCaches();
        } else if (cacheClearInterval != null && (System.currentTimeMillis() - lastCacheClear) > cacheClearInterval) {
            refreshCaches();
        }
    }

    void keepAlive() {
        restService.keepAlive();
    }

    /**
     * The lazy caches are cleared first, and the group maps are built in locals before being
     * published. lastCacheClear is set only after the whole walk completes. An exception from
     * restService.get leaves the old group maps in place, but the lazy caches are already cleared.
     */
    private void refreshCaches() {
        if (!restService.logined())
            return;

        uuidToTrader.invalidateAll();
        nameToTrader.invalidateAll();
        uuidToAccount.invalidateAll();

        final ConcurrentHashMap<String, TraderGroupDto> uuidToTraderGroup = new ConcurrentHashMap<>();
        final ConcurrentHashMap<String, List<TraderGroupDto>> nameToTraderGroup = new ConcurrentHashMap<>();

        final BrokerRequestDto[] brokers = restService.get(settings.getUrl(), getBrokersPath(), BrokerRequestDto[].class);
        LOGGER.info().append("Read ").append(brokers.length).append(" brokers").commit();
        for (int i = 0; i < brokers.length; i++) {
            final BusinessUnitRequestDto[] businessUnits = restService.get(settings.getUrl(), getBusinessUnitsPath(brokers[i].brokerId), BusinessUnitRequestDto[].class);
            LOGGER.info().append("Read ").append(businessUnits.length).append(" business units for ").append(brokers[i].brokerId).append(" broker.").commit();
            for (int busI = 0; busI < businessUnits.length; busI++) {
                final UserGroupRequestDto[] userGroups = restService.get(settings.getUrl(), getUserGroupsPath(businessUnits[busI].businessUnitId),
                    UserGroupRequestDto[].class);
                LOGGER.info().append("Read ").append(userGroups.length).append(" user groups for ").append(businessUnits[busI].businessUnitId).append(" business unit.").commit();
                for (int ugI = 0; ugI < userGroups.length; ugI++) {
                    final TraderGroupDto traderGroup = buildTraderGroup(userGroups[ugI]);
                    uuidToTraderGroup.put(traderGroup.getTraderGroupId(), traderGroup);
                    // Several groups can share a name, so names map to lists; getTraderGroupByName
                    // resolves that case.
                    nameToTraderGroup.computeIfAbsent(traderGroup.getTraderGroupName(), k -> new ArrayList<>()).add(traderGroup);
                }
            }
        }

        this.uuidToTraderGroup = uuidToTraderGroup;
        this.nameToTraderGroup = nameToTraderGroup;
        lastCacheClear = System.currentTimeMillis();
    }

    // /api/v1/users/726A3094-BC45-40CC-A7F9-9F46DBECB246
    private String getUserPath(String userId) {
        return GET_TRADER_PREFIX + "/" + userId;
    }

    // /api/v1/users/by-filter?filter=<username>
    private String getUserUuidPath(String filter) {
        return GET_TRADER_UUID_PREFIX + "?filter=" + filter;
    }

    // /api/v1/user-accounts/CBDC2099-64C5-4643-8383-B3DC484EC3E6
    private String getAccountPath(String accountId) {
        return GET_ACCOUNT_PREFIX + "/" + accountId;
    }

    // /api/v1/user-accounts/for-user/726A3094-BC45-40CC-A7F9-9F46DBECB246
    private String getAccountsForUserPath(String userId) {
        return GET_ACCOUNT_FOR_USER_PREFIX + "/" + userId;
    }

    // /api/v1/brokers
    private String getBrokersPath() {
        return GET_BROKERS_PREFIX;
    }

    // /api/v1/business-units/for-broker/1
    private String getBusinessUnitsPath(String brokerId) {
        return GET_BUSINESS_UNITS_PREFIX + "/" + brokerId;
    }

    // /api/v1/user-groups/for-business-unit/FC1EDA7D-B833-40B8-BFF2-EFA57E6E6F50
    private String getUserGroupsPath(String businessUnit) {
        return GET_USER_GROUPS_PREFIX + "/" + businessUnit;
    }

    /**
     * The uuid is upper-cased to match the keys written by buildTraderDto. The loader turns a
     * RuntimeException into a cached empty entry, so a failing uuid is not requested again until
     * the next refresh. Any other Throwable, such as Guava's wrapping exception, is swallowed
     * without logging and gives null.
     */
    TraderDto getTraderByUuid(String uuid) {
        if (uuid == null)
            return null;

        try {
            final String ucUuid = uuid.toUpperCase();
            Optional<TraderDto> traderDto = uuidToTrader.getIfPresent(ucUuid);
            if (traderDto == null) {
                // Guava runs the loader at most once per key at a time; concurrent callers for the
                // same uuid wait for its result.
                traderDto = uuidToTrader.get(ucUuid, () -> {
                    try {
                        UserRequestDto userRequestDto = restService.get(settings.getUrl(), getUserPath(ucUuid), UserRequestDto.class);
                        TraderDto trader = buildTraderDto(userRequestDto);
                        requestAndCacheAccounts(trader);
                        // Links the name cache as well, so a later getTraderByName for this
                        // username makes no request.
                        nameToTrader.put(trader.getUsername(), Optional.of(trader));
                        LOGGER.info().append("Cached ").append(trader.getUserId()).append(" trader and ").append(trader.getAccounts().length).append(" accounts.").commit();
                        return Optional.of(trader);
                    } catch (RuntimeException e) {
                        LOGGER.error().append("Error request trader: ").append(e.getMessage()).commit();
                        return Optional.empty();
                    }
                });
            }
            return traderDto.orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The filter endpoint may return users whose names only partly match, so only an exact
     * username match counts. For example, results of bob, bobby and bob give a count of 2 for bob.
     * Zero matches are cached as empty. A loader exception is logged here, its message possibly
     * wrapped by Guava, and gives null.
     */
    TraderDto getTraderByName(String traderName) {
        if (traderName == null)
            return null;

        try {
            Optional<TraderDto> traderDto = nameToTrader.getIfPresent(traderName);
            if (traderDto == null) {
                traderDto = nameToTrader.get(traderName, () -> {
                    UserRequestDto[] users = restService.get(settings.getUrl(), getUserUuidPath(traderName), UserRequestDto[].class);
                    int userIndex = -1;
                    int count = 0;
                    for (int i = 0; i < users.length; i++) {
                        if (traderName.equals(users[i].username)) {
                            userIndex = i;
                            count++;
                        }
                    }
                    if (count == 0) {
                        return Optional.empty();
                    }

                    if (count > 1) {
                        // An ambiguous name is not cached; the exception is logged in the outer
                        // catch and the lookup gives null, so it is requested again each time.
                        throw new TradersCacheException("Found " + count + " traders with name " + traderName);
                    }
                    TraderDto trader = buildTraderDto(users[userIndex]);
                    requestAndCacheAccounts(trader);
                    // buildTraderDto has already upper-cased the id, so this key matches what
                    // getTraderByUuid looks up.
                    uuidToTrader.put(trader.getUserId(), Optional.of(trader));
                    return Optional.of(trader);
                });
            }
            return traderDto.orElse(null);
        } catch (Throwable e) {
            LOGGER.error().append("Error request trader: ").append(e.getMessage()).commit();
            return null;
        }
    }

    /**
     * Attaches the accounts to the trader and pre-fills the account cache, so getAccountByUuid for
     * these ids needs no request. Failures propagate to the calling loader's handler.
     */
    private void requestAndCacheAccounts(TraderDto trader) {
        AccountRequestDto[] requestedAccounts = restService.get(settings.getUrl(), getAccountsForUserPath(trader.getUserId()), AccountRequestDto[].class);
        AccountDto[] accounts = buildAccountDtos(requestedAccounts);
        trader.setAccounts(accounts);
        for (int i = 0; i < accounts.length; i++) {
            uuidToAccount.put(accounts[i].getAccountId(), Optional.of(accounts[i]));
        }
    }

    /**
     * Works the same way as getTraderByUuid: the id is upper-cased, a failure is cached as empty,
     * and an outer Throwable gives null. The loaded account is not attached to any trader.
     */
    AccountDto getAccountByUuid(String accountId) {
        if (accountId == null)
            return null;

        try {
            String ucAccountId = accountId.toUpperCase();
            Optional<AccountDto> accountDto = uuidToAccount.getIfPresent(ucAccountId);
            if (accountDto == null) {
                accountDto = uuidToAccount.get(ucAccountId, () -> {
                    try {
                        AccountRequestDto requestedAccount = restService.get(settings.getUrl(), getAccountPath(ucAccountId), AccountRequestDto.class);
                        AccountDto account = buildAccountDto(requestedAccount);
                        return Optional.of(account);
                    } catch (RuntimeException e) {
                        LOGGER.error().append("Error request trader: ").append(e.getMessage()).commit();
                        return Optional.empty();
                    }
                });
            }
            return accountDto.orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Searches only the given trader's accounts; null when the trader is null or no account name
     * matches.
     */
    AccountDto getAccountByName(TraderDto trader, String name) {
        if (name == null)
            return null;

        if (trader == null) {
            return null;
        }

        // Accounts stay null for a trader whose accounts were never requested. The scan returns
        // the first exact name match.
        AccountDto[] accounts = trader.getAccounts();
        if (accounts != null) {
            for (int i = 0; i < accounts.length; i++) {
                if (name.equals(accounts[i].getAccountName()))
                    return accounts[i];
            }
        }
        return null;
    }

    /**
     * Sees only the groups loaded by the last completed refresh.
     */
    TraderGroupDto getTraderGroupByUuid(String uuid) {
        if (uuid == null || uuidToTraderGroup == null)
            return null;
        final String ucUuid = uuid.toUpperCase();
        return uuidToTraderGroup.get(ucUuid);
    }

    /**
     * A single group with the given name is returned without checking it against the trader. With
     * several groups of that name, the trader's group id picks one: for example, two groups named
     * Desk with ids A and B and a trader in B give group B. A null trader, or a trader whose group
     * id is not among them, makes the call throw.
     */
    TraderGroupDto getTraderGroupByName(TraderDto trader, String name) {
        if (name == null || nameToTraderGroup == null)
            return null;
        List<TraderGroupDto> traderGroups = nameToTraderGroup.get(name);
        if (traderGroups == null) {
            return null;
        }
        if (traderGroups.size() > 1) {
            if (trader != null) {
                for (TraderGroupDto traderGroup : traderGroups) {
                    if (traderGroup.getTraderGroupId().equals(trader.getTraderGroupId())) {
                        return traderGroup;
                    }
                }
            }
            throw new TradersCacheException("Found " + traderGroups.size() + " trader groups with name " + name);
        }
        return traderGroups.get(0);
    }

    /**
     * All builders upper-case ids so that every cache key matches the upper-cased queries. A null
     * id field throws a NullPointerException, which the lookup handlers catch but which escapes
     * refreshCaches when it comes from buildTraderGroup.
     */
    private TraderDto buildTraderDto(UserRequestDto user) {
        TraderDto traderDto = new TraderDto();
        traderDto.setUserId(user.userId.toUpperCase());
        traderDto.setUsername(user.username);
        traderDto.setTraderGroupId(user.userGroupId.toUpperCase());
        return traderDto;
    }

    private AccountDto[] buildAccountDtos(AccountRequestDto[] requestedAccounts) {
        AccountDto[] accounts = new AccountDto[requestedAccounts.length];
        for (int i = 0; i < requestedAccounts.length; i++) {
            accounts[i] = buildAccountDto(requestedAccounts[i]);
        }
        return accounts;
    }

    private AccountDto buildAccountDto(AccountRequestDto requestedAccount) {
        AccountDto accountDto = new AccountDto();
        accountDto.setAccountId(requestedAccount.accountId.toUpperCase());
        accountDto.setTraderId(requestedAccount.userId.toUpperCase());
        accountDto.setAccountName(requestedAccount.accountName);
        return accountDto;
    }

    private TraderGroupDto buildTraderGroup(UserGroupRequestDto userGroupRequest) {
        final TraderGroupDto traderGroup = new TraderGroupDto();
        traderGroup.setTraderGroupId(userGroupRequest.userGroupId.toUpperCase());
        traderGroup.setTraderGroupName(userGroupRequest.userGroupName);
        return traderGroup;
    }
}
