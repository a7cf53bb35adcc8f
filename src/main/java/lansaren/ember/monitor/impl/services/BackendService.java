/*
 * Declares the backend operations behind the monitor's services. They cover order lookups returned
 * as DTOs, order entry, modification, cancellation and discard on behalf of a Principal, risk
 * table updates, service kill switches, halting and resuming trading by projection path, session
 * statuses, and position adjustment. It also exposes observers for risk, positions and services,
 * plus registration of notification subscribers. The interface extends Disposable.
 */
package lansaren.ember.monitor.impl.services;

import com.epam.deltix.dfp.Decimal;

import lansaren.anvil.util.Disposable;
import lansaren.ember.backend.RiskTableObserver;
import lansaren.ember.backend.ServiceObserver;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.monitor.impl.models.dto.OrderDetailsDto;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.OrderIdentifierDto;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.PlaceOrderDto;
import lansaren.ember.monitor.impl.models.dto.SessionStatusDto;
import lansaren.ember.monitor.impl.models.dto.TradingStatusDto;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.oms.position.observer.PositionObserver;

import java.security.Principal;
import java.time.Instant;
import java.util.List;

public interface BackendService extends Disposable {
    /**
     * Interface constants are implicitly public, static and final, so this value of 50 is the same
     * for every implementation and caller.
     */
    int RECENT_ORDERS_COUNT = 50;
    EngineSecurityMetadataService getSecurityMetadataService();
    RiskTableObserver getRiskObserver();
    PositionObserver getPositionObserver();
    ServiceObserver getServiceObserver();
    List<OrderTypeCounterDto> getActiveOrdersCounters(List<String> sources);
    List<OrderDto> getActiveOrders(Instant from, Instant to, String symbol, String exchange, String trader, String account, String source, String destination);
    List<OrderDto> getRecentOrders(String destination);
    /**
     * AlgoOrdersServiceImpl calls this to seed a new subscription, keying each returned order by
     * its own source and correlation id.
     */
    List<OrderDto> getAlgoHierarchy(String sourceAlgoRoot, String correlationIdAlgoRoot);
    OrderDto getOrder(String source, String correlationId);

    OrderDto getRootOrder(String source, String correlationId);
    List<OrderDto> getOrders(String id);
    List<OrderDto> getOrders(Instant from, Instant to);
    List<OrderDto> getChildren(String source, String correlationId);
    List<OrderDto> getOrders(List<String> destinations, String id, Instant from, Instant to);

    OrderDetailsDto getOrderDetails(String source, String correlationId);
    /**
     * Each order-changing call carries the acting Principal. Place and modify return an identifier
     * DTO; discard and cancel take an array of identifiers and return a list of order DTOs.
     */
    OrderIdentifierDto placeOrder(final Principal user, final PlaceOrderDto request);
    List<OrderDto> discardOrders(final Principal user, final OrderIdentifierDto[] orders);
    List<OrderDto> cancelOrders(final Principal user, final OrderIdentifierDto[] orders);
    OrderIdentifierDto modifyOrder(final Principal user, final PlaceOrderDto request);
    void cancelAllOrders(final Principal user);

    TradingStatusDto getTradingStatus();
    /**
     * Overload that takes a projection path, the same kind of path that halt, resume and position
     * adjustment take.
     */
    TradingStatusDto getTradingStatus(final String projectionPath);

    void updateRiskTable(final Principal user, final RiskUpdateRequest request);

    void requestServiceKillSwitch(final Principal principal, ServiceKillSwitchRequest request);

    void haltTrading(final Principal user, final String projectionPath);
    void resumeTrading(final Principal user, final String projectionPath);

    SessionStatusDto getSessionStatus(final String serviceId);
    List<SessionStatusDto> getSessionStatuses();

    /**
     * The amount is a decimal packed into a long, as the annotation marks.
     */
    void adjustPosition(final Principal user, String projectionPath, @Decimal long amount, boolean isRelativeAdjustment);

    /**
     * Registration pair for NotificationsSubscriber callbacks.
     */
    void subscribe(NotificationsSubscriber subscriber);
    void unsubscribe(NotificationsSubscriber subscriber);
}
