/*
 * Carries one row of the counter table: the halt reason, instrument and currency position counts
 * and the long and short exposures, plus a projection map whose entries Jackson writes as
 * top-level properties. setProjection clears the map and rebuilds it from a ProjectionPath,
 * swapping trader, account and trader-group ids for names from TraderNameResolver, the same way
 * PositionDto does. The property names match the columns built by
 * PositionTableDescriptor.buildPositionsCounterDescriptor.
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
 * tradingHaltReason and the exposure strings are left out of JSON when null; id and the two int
 * counts are always written, as 0 when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PositionsCounterDto {

    /**
     * Keyed by ProjectionKey.name(), which matches the key column names in the counter descriptor;
     * it is emptied only by setProjection.
     */
    private final Map<String, String> projection = new CharSequenceToObjectMap<>(8);

    private int id;

    private String tradingHaltReason;

    private int openInstrumentPositions;

    private int openCurrencyPositions;

    private String longExposure;

    private String shortExposure;

    public PositionsCounterDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTradingHaltReason() {
        return tradingHaltReason;
    }

    public void setTradingHaltReason(String tradingHaltReason) {
        this.tradingHaltReason = tradingHaltReason;
    }

    public int getOpenInstrumentPositions() {
        return openInstrumentPositions;
    }

    public void setOpenInstrumentPositions(int openInstrumentPositions) {
        this.openInstrumentPositions = openInstrumentPositions;
    }

    public int getOpenCurrencyPositions() {
        return openCurrencyPositions;
    }

    public void setOpenCurrencyPositions(int openCurrencyPositions) {
        this.openCurrencyPositions = openCurrencyPositions;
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
     * The live map is returned, and each entry is written as its own top-level JSON property next
     * to the fixed fields.
     */
    @JsonAnyGetter
    public Map<String, String> getProjection() {
        return projection;
    }

    /**
     * Without the clear, keys from a previous path would remain. Values for Trader, Account and
     * TraderGroup go through the resolver, and all other keys keep their raw text. For a path
     * [Account="12", Currency="USD"], the result is Account mapped to getAccountName("12") and
     * Currency mapped to "USD".
     */
    public void setProjection(ProjectionPath path, TraderNameResolver traderNameResolver) {
        projection.clear();

        for (int i = 0; i < path.size(); i++) {
            ProjectionKey key = path.getProjectionKey(i);
            String value = CharSequenceUtil.toString(path.getProjectionValue(i));

            if (key == ProjectionKey.Trader) {
                value = traderNameResolver.getTraderName(value);
            } else if (key == ProjectionKey.Account) {
                value = traderNameResolver.getAccountName(value);
            } else if (key == ProjectionKey.TraderGroup) {
                value = traderNameResolver.getTraderGroupName(value);
            }

            setProjectionValue(key, value);
        }
    }

    /**
     * Adds or overwrites a single entry under the enum name, leaving all other entries in place.
     */
    public void setProjectionValue(ProjectionKey key, CharSequence value) {
        projection.put(key.name(), CharSequenceUtil.toString(value));
    }

    @Override
    public String toString() {
        // Only the id, the halt reason and the two counts are printed; the exposures and the
        // projection are left out.
        return "PositionsCounter " +
                "{id=" + id +
                ", tradingHaltReason=" + tradingHaltReason +
                ", openInstrumentPositions=" + openInstrumentPositions +
                ", openCurrencyPositions=" + openCurrencyPositions +
                '}';
    }
}
