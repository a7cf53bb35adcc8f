// Stand-in for the maker's message bus Subscriber: receives what the engine sends to a duplex.
package lansaren.ember.bus.client.api;

import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.RiskTableSnapshotResponse;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.message.service.ServiceListResponse;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.message.trade.oms.PositionReport;
import lansaren.ember.service.OrderEventHandler;

public interface Subscriber extends OrderEventHandler {

    void onPositionReport(PositionReport report);

    void onRiskUpdateResponse(RiskUpdateResponse response);

    void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response);

    void onSessionStatusEvent(SessionStatusEvent event);

    void onBinaryMessage(BinaryMessage message);

    void onKillSwitchEvent(KillSwitchEvent event);

    void onServiceListResponse(ServiceListResponse response);
}
