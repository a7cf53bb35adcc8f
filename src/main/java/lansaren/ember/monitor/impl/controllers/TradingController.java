/*
 * Exposes order, fill, trading-status and session endpoints under /api/ember, forwarding query
 * parameters and request bodies to BackendService, or to TradesService for fills. None of the read
 * endpoints checks permissions. Each endpoint that places, changes, cancels, halts or resumes
 * first calls checkPermission with ORDER_ENTRY, ORDER_CANCEL or HALT_RESUME_TRADING, then passes
 * the caller's Principal to the backend. Single-object lookups turn a null result into a 404 with
 * no body.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.monitor.impl.models.dto.OrderDetailsDto;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.OrderIdentifierDto;
import lansaren.ember.monitor.impl.models.dto.PlaceOrderDto;
import lansaren.ember.monitor.impl.models.dto.SessionStatusDto;
import lansaren.ember.monitor.impl.models.dto.TradeDto;
import lansaren.ember.monitor.impl.models.dto.TradingStatusDto;
import lansaren.ember.monitor.impl.models.dto.risk.ProjectionPathDto;
import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;
import lansaren.ember.monitor.impl.security.authorization.Permission;
import lansaren.ember.monitor.impl.services.BackendService;
import lansaren.ember.monitor.impl.services.TradesService;

import java.security.Principal;
import java.time.Instant;
import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/ember")
public class TradingController {

    private final TradesService tradesService;
    private final BackendService backendService;
    private final AuthorizationMaster authorizationMaster;

    @Autowired
    public TradingController(
            TradesService tradesService,
            BackendService backendService,
            AuthorizationMaster authorizationMaster
    ) {
        this.tradesService = tradesService;
        this.backendService = backendService;
        this.authorizationMaster = authorizationMaster;
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/active",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<OrderDto> activeOrders(
            @SuppressWarnings("unused") Principal user,
            @RequestParam(name = "from", required = false) Instant from,
            @RequestParam(name = "to", required = false) Instant to,
            @RequestParam(name = "symbol", required = false) String symbol,
            @RequestParam(name = "exchange", required = false) String exchange,
            @RequestParam(name = "trader", required = false) String trader,
            @RequestParam(name = "account", required = false) String account,
            @RequestParam(name = "source", required = false) String source,
            @RequestParam(name = "destination", required = false) String destination) {
        // Every filter is optional, so any that is left out of the query string arrives as null
        // and is forwarded as is; getActiveOrders decides what a missing filter means.
        return backendService.getActiveOrders(from, to, symbol, exchange, trader, account, source, destination);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/recent",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<OrderDto> recentOrders(
            @SuppressWarnings("unused") Principal user,
            @RequestParam(name = "destination", required = false) String destination) {

        // The destination may be null when the query parameter is omitted.
        return backendService.getRecentOrders(destination);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/find",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OrderDto> order(
            Principal user, @RequestParam("source") String source, @RequestParam("id") String id) {

        // The exact lookup by source and id comes first; the combined-string search below is tried
        // only when it returns null.
        OrderDto order = backendService.getOrder(source, id);
        if (order == null) {
            // Fall back to searching orders by the combined "source:id" string.
            List<OrderDto> orders = backendService.getOrders(source + ":" + id);
            // A null or empty result leaves order null, which gives a 404. When several orders
            // match, only the first is returned. For source "S" and id "42" the search string is
            // "S:42".
            if (orders != null && orders.size() > 0) {
                order = orders.get(0);
            }
        }
        return order == null
                ? new ResponseEntity<>(HttpStatus.NOT_FOUND)
                : new ResponseEntity<>(order, HttpStatus.OK);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/root",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OrderDto> rootOrder(
            Principal user, @RequestParam("source") String source, @RequestParam("id") String id) {

        // Unlike the find endpoint, this lookup has no fallback search; a null root gives a 404 at
        // once.
        OrderDto order = backendService.getRootOrder(source, id);

        return order == null
                ? new ResponseEntity<>(HttpStatus.NOT_FOUND)
                : new ResponseEntity<>(order, HttpStatus.OK);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/findById",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<OrderDto> ordersById(Principal user, @RequestParam("id") String id) {

        // The id is searched as given, and whatever list the backend returns is serialised
        // unchanged.
        return backendService.getOrders(id);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/findByDate",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<OrderDto> ordersByDate(
            Principal user,
            @RequestParam(name = "from", required = true) Instant from,
            @RequestParam(name = "to", required = true) Instant to) {
        // Both bounds are required, so Spring rejects a request missing either one before this
        // method runs.
        return backendService.getOrders(from, to);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/details",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OrderDetailsDto> orderDetails(
            Principal user, @RequestParam("source") String source, @RequestParam("id") String id) {

        // A null from the backend becomes a 404 with an empty body, the same mapping used by the
        // single-order endpoints.
        OrderDetailsDto details = backendService.getOrderDetails(source, id);

        return details == null
                ? new ResponseEntity<>(HttpStatus.NOT_FOUND)
                : new ResponseEntity<>(details, HttpStatus.OK);
    }

    @ResponseBody
    @RequestMapping(
            path = "/fills",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<TradeDto> recentTrades(@SuppressWarnings("unused") Principal user) {
        // The only endpoint served by TradesService rather than BackendService.
        return tradesService.getRecentTrades();
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/place",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public OrderIdentifierDto placeOrder(Principal user, @Valid @RequestBody PlaceOrderDto dto) {

        // @Valid makes Spring validate the body while resolving arguments. An invalid
        // PlaceOrderDto is therefore rejected before this permission check runs.
        authorizationMaster.checkPermission(user, Permission.ORDER_ENTRY);

        return backendService.placeOrder(user, dto);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/modify",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public OrderIdentifierDto modifyOrder(Principal user, @Valid @RequestBody PlaceOrderDto dto) {

        // Modification reuses PlaceOrderDto and the same ORDER_ENTRY permission as placing, and
        // returns an identifier in the same shape.
        authorizationMaster.checkPermission(user, Permission.ORDER_ENTRY);

        return backendService.modifyOrder(user, dto);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/discard",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<OrderDto> discardOrders(
            Principal user,
            @Valid @RequestBody OrderIdentifierDto[] orderIdentifiers
    ) {
        // Discard and cancel take the same array of identifiers and need the same ORDER_CANCEL
        // permission; only the backend method differs.
        authorizationMaster.checkPermission(user, Permission.ORDER_CANCEL);

        return backendService.discardOrders(user, orderIdentifiers);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/cancel",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<OrderDto> cancelOrders(
            Principal user,
            @Valid @RequestBody OrderIdentifierDto[] orderIdentifiers
    ) {
        authorizationMaster.checkPermission(user, Permission.ORDER_CANCEL);

        return backendService.cancelOrders(user, orderIdentifiers);
    }

    @ResponseBody
    @RequestMapping(
            path = "/orders/cancelAll",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public void cancelOrders(Principal user) {
        // This overload of cancelOrders takes no body and returns nothing, so the caller gets no
        // list of affected orders.
        authorizationMaster.checkPermission(user, Permission.ORDER_CANCEL);

        backendService.cancelAllOrders(user);
    }

    @ResponseBody
    @RequestMapping(
            path = "/trading/status",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public TradingStatusDto tradingStatus(@SuppressWarnings("unused") Principal user) {
        // The status is returned without any permission check.
        return backendService.getTradingStatus();
    }

    @ResponseBody
    @RequestMapping(
            path = "/trading/halt",
            method = RequestMethod.POST)
    public void haltTradingAtPath(Principal user, @Valid @RequestBody ProjectionPathDto projectionPathDto) {
        // Only the projection path is taken from the validated body, and it is passed to the
        // backend together with the caller.
        authorizationMaster.checkPermission(user, Permission.HALT_RESUME_TRADING);
        backendService.haltTrading(user, projectionPathDto.getProjectionPath());
    }

    @ResponseBody
    @RequestMapping(
            path = "/trading/resume",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public void resumeTradingAtPath(Principal user, @Valid @RequestBody ProjectionPathDto projectionPathDto) {
        authorizationMaster.checkPermission(user, Permission.HALT_RESUME_TRADING);
        // Mirrors the halt endpoint with the same permission and the same path extraction, but
        // this mapping also declares a JSON response type even though the method returns void.
        backendService.resumeTrading(user, projectionPathDto.getProjectionPath());
    }

    @ResponseBody
    @RequestMapping(
            path = "/session/statuses",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public List<SessionStatusDto> sessionStatuses(@SuppressWarnings("unused") Principal user) {
        // Session statuses come straight from the backend with no filtering here.
        return backendService.getSessionStatuses();
    }
}
