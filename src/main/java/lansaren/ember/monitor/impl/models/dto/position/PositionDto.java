/*
 * Carries one position row for the monitor: the metrics as strings, the counts and timestamps as
 * primitives, and a projection map whose entries are written to JSON as top-level properties. A
 * caller fills the projection with setProjection, which clears the map and rebuilds it from a
 * ProjectionPath, swapping trader, account and trader-group ids for display names through
 * TraderNameResolver. The property names match the columns that
 * PositionTableDescriptor.buildPositionDescriptor declares, including the projection columns,
 * which are keyed by ProjectionKey.name() on both sides.
 */
package lansaren.ember.monitor.impl.models.dto.position;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.monitor.impl.services.users.TraderNameResolver;
import lansaren.ember.service.oms.position.ProjectionPath;
import lansaren.util.collections.CharSequenceToObjectMap;

import java.util.Map;

/**
 * Only null reference fields are dropped; id, activeOrders, createTime and updateTime are
 * primitives, so they are always written, as 0 when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PositionDto {

    /**
     * Keyed by ProjectionKey.name(), for example "Trader" or "Currency". The map object itself
     * never changes, and it is emptied only by setProjection.
     */
    private final Map<String, String> projection = new CharSequenceToObjectMap<>(8);

    private int id;

    private String tradingHaltReason;

    private String size;

    private String openBuySize;

    private String openSellSize;

    private String netSize;

    private String avgCost;

    private String realizedPnL;

    private String unrealizedPnL;

    private String marketValue;

    private String dailySize;

    private String dailyAvgCost;

    private String dailyRealizedPnL;

    private String dailyUnrealizedPnL;

    private String dailyMarketValue;

    private String longExposure;

    private String shortExposure;

    private long activeOrders;

    private String maxLongSize;

    private String maxShortSize;

    private String maxNetSize;

    private long createTime;

    private long updateTime;

    private String balance;  // Special field for positions transmitted directly from the Exchange

    public PositionDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getOpenBuySize() {
        return openBuySize;
    }

    public void setOpenBuySize(String openBuySize) {
        this.openBuySize = openBuySize;
    }

    public String getOpenSellSize() {
        return openSellSize;
    }

    public void setOpenSellSize(String openSellSize) {
        this.openSellSize = openSellSize;
    }

    public String getNetSize() {
        return netSize;
    }

    public void setNetSize(String netSize) {
        this.netSize = netSize;
    }

    public String getAvgCost() {
        return avgCost;
    }

    public void setAvgCost(String avgCost) {
        this.avgCost = avgCost;
    }

    public String getRealizedPnL() {
        return realizedPnL;
    }

    public void setRealizedPnL(String realizedPnL) {
        this.realizedPnL = realizedPnL;
    }

    public String getUnrealizedPnL() {
        return unrealizedPnL;
    }

    public void setUnrealizedPnL(String unrealizedPnL) {
        this.unrealizedPnL = unrealizedPnL;
    }

    public long getActiveOrders() {
        return activeOrders;
    }

    public void setActiveOrders(long activeOrders) {
        this.activeOrders = activeOrders;
    }

    public String getMaxLongSize() {
        return maxLongSize;
    }

    public void setMaxLongSize(String maxLongSize) {
        this.maxLongSize = maxLongSize;
    }

    public String getMaxShortSize() {
        return maxShortSize;
    }

    public void setMaxShortSize(String maxShortSize) {
        this.maxShortSize = maxShortSize;
    }

    public String getMaxNetSize() {
        return maxNetSize;
    }

    public void setMaxNetSize(String maxNetSize) {
        this.maxNetSize = maxNetSize;
    }

    /**
     * Jackson writes each map entry as its own top-level JSON property, so a Trader entry shows up
     * next to size and avgCost. The live map is returned, so changes a caller makes through it
     * change this DTO.
     */
    @JsonAnyGetter
    public Map<String, String> getProjection() {
        return projection;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getMarketValue() {
        return marketValue;
    }

    public void setMarketValue(String marketValue) {
        this.marketValue = marketValue;
    }

    public String getDailySize() {
        return dailySize;
    }

    public void setDailySize(String dailySize) {
        this.dailySize = dailySize;
    }

    public String getDailyAvgCost() {
        return dailyAvgCost;
    }

    public void setDailyAvgCost(String dailyAvgCost) {
        this.dailyAvgCost = dailyAvgCost;
    }

    public String getDailyRealizedPnL() {
        return dailyRealizedPnL;
    }

    public void setDailyRealizedPnL(String dailyRealizedPnL) {
        this.dailyRealizedPnL = dailyRealizedPnL;
    }

    public String getDailyUnrealizedPnL() {
        return dailyUnrealizedPnL;
    }

    public void setDailyUnrealizedPnL(String dailyUnrealizedPnL) {
        this.dailyUnrealizedPnL = dailyUnrealizedPnL;
    }

    public String getDailyMarketValue() {
        return dailyMarketValue;
    }

    public void setDailyMarketValue(String dailyMarketValue) {
        this.dailyMarketValue = dailyMarketValue;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getTradingHaltReason() {
        return tradingHaltReason;
    }

    public void setTradingHaltReason(String tradingHaltReason) {
        this.tradingHaltReason = tradingHaltReason;
    }

    public String getLongExposure() {
        return longExposure;
    }

    public void setLongExposure(String longExposure) {
        this.longExposure = longExposure;
    }

    public String getShortExposure() {
        return shortExposure;
    }

    public void setShortExposure(String shortExposure) {
        this.shortExposure = shortExposure;
    }

    /**
     * Iterates the path in index order. Trader, Account and TraderGroup values pass through the
     * matching resolver method, and every other key keeps its raw text. For example, a path of
     * [Trader="7", Symbol="ABC"] leaves two entries: Trader mapped to whatever getTraderName("7")
     * returns, and Symbol mapped to "ABC".
     */
    public void setProjection(ProjectionPath path, TraderNameResolver traderNameResolver) {
        // Without this clear, keys from an earlier path would stay when the DTO is refilled, so an
        // Account entry would remain after switching to a path that has no Account key.
        projection.clear();

        for (int i = 0; i < path.size(); i++) {
            ProjectionKey key = path.getProjectionKey(i);
            // Converted to a String here, so the resolver methods receive a String and not the
            // path's CharSequence.
            String value = CharSequenceUtil.toString(path.getProjectionValue(i));

            if (key == ProjectionKey.Trader) {
                value = traderNameResolver.getTraderName(value);
            } else if (key == ProjectionKey.Account) {
                value = traderNameResolver.getAccountName(value);
            } else if (key == ProjectionKey.TraderGroup) {
                value = traderNameResolver.getTraderGroupName(value);
            }

            // When a key appears twice in the path, the later value replaces the earlier one,
            // because both are stored under the same enum name.
            setProjectionValue(key, value);
        }
    }

    /**
     * Writes one entry without clearing the others, so it can add to or overwrite a projection
     * built by setProjection.
     */
    public void setProjectionValue(ProjectionKey key, CharSequence value) {
        projection.put(key.name(), CharSequenceUtil.toString(value));
    }

    @Override
    public String toString() {
        // Only a subset of the fields is printed; the daily, PnL, exposure, limit and timestamp
        // values are left out.
        return "Position " +
                "{id=" + id +
                ", tradingHaltReason=" + tradingHaltReason +
                ", size=" + size +
                ", openBuySize=" + openBuySize +
                ", openSellSize=" + openSellSize +
                ", marketValue=" + marketValue +
                '}';
    }
}
