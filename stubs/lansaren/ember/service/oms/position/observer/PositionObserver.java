// Stand-in for the maker's ember position observer PositionObserver: the engine's positions by projection.
package lansaren.ember.service.oms.position.observer;

import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.ProjectionPath;

public interface PositionObserver {

    Projection[] getProjections();

    Projection[] getPositionsCounterProjections();

    void visitAll(Projection projection, PositionVisitor visitor);

    void visitCounters(Projection projection, PositionsCounterVisitor visitor);

    interface PositionVisitor {

        void accept(int id, ProjectionPath path, String tradingHaltReason, long size, long openBuySize, long openSellSize,
                    long avgCost, long realizedPnL, long unrealizedPnL, long marketValue, long dailySize, long dailyAvgCost,
                    long dailyRealizedPnL, long dailyUnrealizedPnL, long dailyMarketValue, long longExposure,
                    long shortExposure, long activeOrders, long createTime, long updateTime, long maxLongSize,
                    long maxShortSize, long maxNetSize);
    }

    interface PositionsCounterVisitor {

        void accept(int id, ProjectionPath path, String tradingHaltReason, int openCurrencyPositions,
                    int openInstrumentPositions, long longExposure, long shortExposure);
    }
}
