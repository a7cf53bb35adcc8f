/*
 * Maps trader, account and trader group ids to names and back; account and group lookups also take
 * a trader id.
 */
package lansaren.ember.monitor.impl.services.users;

public interface TraderNameResolver {
    String getTraderName(String uuid);

    String getAccountName(String uuid);

    String getTraderGroupName(String uuid);

    String getTraderUuid(String name);

    String getAccountUuid(String traderId, String name);

    String getTraderGroupUuid(String traderId, String name);
}
