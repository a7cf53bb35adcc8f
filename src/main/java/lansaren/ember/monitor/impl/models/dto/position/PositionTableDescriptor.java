/*
 * Describes the columns of a position table: one string column for each projection key, in the
 * projection's order, followed by fixed metric columns whose names match PositionDto or
 * PositionsCounterDto properties. The static builders turn each Projection into a descriptor, and
 * hasProjection later finds the descriptor whose keys match a given projection. The adjustable
 * flag comes straight from Projection.isPositionProjection().
 */
package lansaren.ember.monitor.impl.models.dto.position;

import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.monitor.impl.models.dto.property.PropertyDescriptor;
import lansaren.ember.service.oms.position.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PositionTableDescriptor {

    /**
     * The constructor copies the key list into this array, so later changes to the lists passed in
     * do not reach it. The getters hand out these arrays themselves, not copies.
     */
    private final ProjectionKey[] keys;
    private final PropertyDescriptor[] properties;
    private final boolean isAdjustable;

    public PositionTableDescriptor(List<ProjectionKey> keys, List<PropertyDescriptor> properties, boolean isAdjustable) {
        this.keys = keys.toArray(new ProjectionKey[0]);
        this.properties = properties.toArray(new PropertyDescriptor[0]);
        this.isAdjustable = isAdjustable;
    }

    public ProjectionKey[] getKeys() {
        return keys;
    }

    public PropertyDescriptor[] getProperties() {
        return properties;
    }

    /**
     * Arrays.equals demands the same length and the same order, so keys [Trader, Symbol] do not
     * match a projection whose keys are [Symbol, Trader].
     */
    public boolean hasProjection(Projection projection) {
        return Arrays.equals(keys, projection.getKeys());
    }

    public boolean isAdjustable() {
        return isAdjustable;
    }

    @Override
    public String toString() {
        return "PositionTableDescriptor {" +
                "projection=" + Arrays.toString(keys) +
                '}';
    }

    /**
     * Produces one descriptor per projection, in input order; an empty array gives an empty list.
     */
    public static List<PositionTableDescriptor> buildPositionDescriptors(Projection[] projections) {
        List<PositionTableDescriptor> descriptors = new ArrayList<>(projections.length);

        for (Projection projection : projections) {
            descriptors.add(PositionTableDescriptor.buildPositionDescriptor(projection));
        }

        return descriptors;
    }

    /**
     * Columns are added in a fixed order: the projection keys, the halt reason, balance only for a
     * Destination and Currency projection, then the size, cost, PnL, daily, exposure, order-count,
     * limit and timestamp columns.
     */
    public static PositionTableDescriptor buildPositionDescriptor(Projection projection) {
        List<ProjectionKey> keys = Arrays.asList(projection.getKeys());
        // There are 20 fixed columns, or 21 with balance, so keys.size() + 20 fits without growing
        // unless the balance column is added.
        List<PropertyDescriptor> descriptors = new ArrayList<>(keys.size() + 20);

        for (ProjectionKey projectionKey : keys) {
            String name = projectionKey.name();
            // The enum name is given as both of the first two arguments, the same string
            // PositionDto.setProjectionValue uses as the map key, so each key column lines up with
            // the projection entries written to JSON.
            descriptors.add(new PropertyDescriptor(name, name, PropertyDescriptor.Type.STRING));
        }

        descriptors.add(new PropertyDescriptor(
                "tradingHaltReason",
                "Halt Reason",
                "Trading Halt Reason",
                PropertyDescriptor.Type.STRING,
                true));

        // The keys must be exactly [Destination, Currency] in that order. [Currency, Destination]
        // or [Destination, Currency, Symbol] gets no balance column, even though PositionDto may
        // still carry a balance value.
        if (keys.size() == 2 && keys.get(0) == ProjectionKey.Destination && keys.get(1) == ProjectionKey.Currency) {
            descriptors.add(new PropertyDescriptor(
                    "balance",
                    "Balance",
                    "Actual size of a position as reported by exchange API (may be delayed)",
                    5, false));
        }

        descriptors.add(new PropertyDescriptor(
                "size",
                "Size",
                "Theoretical size of a position as computed by Lansaren based on past trades and adjustments",
                5, false));

        descriptors.add(new PropertyDescriptor(
                "openBuySize",
                "Open BUY Qty",
                "Remaining quantity of active BUY orders",
                5, false));

        descriptors.add(new PropertyDescriptor(
                "openSellSize",
                "Open SELL Qty",
                "Remaining quantity of active SELL orders",
                5, false));

        descriptors.add(new PropertyDescriptor(
                "avgCost",
                "Average Cost",
                "Average cost per contract",
                5, false));

        descriptors.add(new PropertyDescriptor(
                "realizedPnL",
                "Realized P&L",
                "Realized P&L",
                2, false));

        descriptors.add(new PropertyDescriptor(
                "unrealizedPnL",
                "Unrealized P&L",
                "Unrealized P&L",
                2, false));

        descriptors.add(new PropertyDescriptor(
                "marketValue",
                "Market Value",
                "Market value of open position",
                2, true));

        descriptors.add(new PropertyDescriptor(
                "dailySize",
                "Daily Size",
                "Theoretical size of daily position as computed by Lansaren based on past trades and adjustments",
                5, false));

        descriptors.add(new PropertyDescriptor(
                "dailyAvgCost",
                "Daily Avg Cost",
                "Average cost of daily position",
                5, false));

        descriptors.add(new PropertyDescriptor(
                "dailyRealizedPnL",
                "Daily Realized P&L",
                "Realized P&L of daily position",
                2, true));

        descriptors.add(new PropertyDescriptor(
                "dailyUnrealizedPnL",
                "Daily Unrealized P&L",
                "Unrealized P&L of daily position",
                2, true));

        descriptors.add(new PropertyDescriptor(
                "dailyMarketValue",
                "Daily Market Value",
                "Market value of daily position",
                2, true));

        descriptors.add(new PropertyDescriptor(
                "longExposure",
                "Long exposure",
                "Long exposure (in main currency)",
                2, true));

        descriptors.add(new PropertyDescriptor(
                "shortExposure",
                "Short exposure",
                "Short exposure (in main currency)",
                2, true));

        descriptors.add(new PropertyDescriptor(
                "activeOrders",
                "Active Orders",
                "Number of active orders",
                PropertyDescriptor.Type.INTEGER));

        descriptors.add(new PropertyDescriptor(
                "maxShortSize",
                "Max Short Size",
                "Limit for Short position size",
                2, true));

        descriptors.add(new PropertyDescriptor(
                "maxLongSize",
                "Max Long Size",
                "Limit for Long position size",
                2, true));

        // Both timestamp columns use the TIMESTAMP type, while PositionDto stores these values as
        // long.
        descriptors.add(new PropertyDescriptor(
                "createTime",
                "Created",
                "Creation timestamp",
                PropertyDescriptor.Type.TIMESTAMP, true));

        descriptors.add(new PropertyDescriptor(
                "updateTime",
                "Updated",
                "Timestamp of the last size change",
                PropertyDescriptor.Type.TIMESTAMP, true));

        // keys is a fixed-size list backed by the array from projection.getKeys(); the constructor
        // copies it, so the descriptor does not share that array.
        return new PositionTableDescriptor(keys, descriptors, projection.isPositionProjection());
    }

    /**
     * Counter counterpart of buildPositionDescriptors, with one counter descriptor per projection,
     * in input order.
     */
    public static List<PositionTableDescriptor> buildPositionsCounterDescriptors(Projection[] projections) {
        List<PositionTableDescriptor> descriptors = new ArrayList<>(projections.length);

        for (Projection projection : projections) {
            descriptors.add(PositionTableDescriptor.buildPositionsCounterDescriptor(projection));
        }

        return descriptors;
    }

    /**
     * Builds the counter table columns: the projection keys, the halt reason, the two position
     * counts and the long and short exposures, all named after PositionsCounterDto properties.
     * Five fixed columns are added against a capacity of keys.size() + 3, so the list grows once.
     */
    public static PositionTableDescriptor buildPositionsCounterDescriptor(Projection projection) {
        List<ProjectionKey> keys = Arrays.asList(projection.getKeys());
        List<PropertyDescriptor> descriptors = new ArrayList<>(keys.size() + 3);

        for (ProjectionKey projectionKey : keys) {
            String name = projectionKey.name();
            descriptors.add(new PropertyDescriptor(name, name, PropertyDescriptor.Type.STRING));
        }

        descriptors.add(new PropertyDescriptor(
                "tradingHaltReason",
                "Halt Reason",
                "Trading Halt Reason",
                PropertyDescriptor.Type.STRING,
                true));

        descriptors.add(new PropertyDescriptor(
                "openInstrumentPositions",
                "Number of Instrument Positions",
                "Number of active orders",
                PropertyDescriptor.Type.INTEGER));

        descriptors.add(new PropertyDescriptor(
                "openCurrencyPositions",
                "Number of Currency Positions",
                "Number of active orders",
                PropertyDescriptor.Type.INTEGER));

        descriptors.add(new PropertyDescriptor(
                "longExposure",
                "Long exposure",
                "Long exposure (in main currency)",
                2, true));

        descriptors.add(new PropertyDescriptor(
                "shortExposure",
                "Short exposure",
                "Short exposure (in main currency)",
                2, true));

        // Like the position table, the adjustable flag depends only on isPositionProjection(), not
        // on which columns were added.
        return new PositionTableDescriptor(keys, descriptors, projection.isPositionProjection());
    }
}
