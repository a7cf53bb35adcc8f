/*
 * Exposes order-book data under /api/v0/order-book through OrderBookService: symbol and algorithm
 * lists, per-symbol trading status, and an order query. All reads are GETs with no permission
 * check. The one write, updating a symbol's trading status, requires HALT_RESUME_TRADING and
 * passes the user on to the service together with the new status.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.orderbook.SymbolTradingStatusDto;
import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;
import lansaren.ember.monitor.impl.security.authorization.Permission;
import lansaren.ember.monitor.impl.services.orderbook.OrderBookService;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.security.Principal;
import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/order-book")
public class OrderBookController {
    private static final Log LOGGER = LogFactory.getLog(OrderBookController.class);

    private final AuthorizationMaster authorizationMaster;
    private final OrderBookService orderBookService;

    @Autowired
    public OrderBookController(
            AuthorizationMaster authorizationMaster,
            OrderBookService orderBookService) {
        this.authorizationMaster = authorizationMaster;
        this.orderBookService = orderBookService;
    }

    @ResponseBody
    @RequestMapping(value = "/symbols", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<String> getSymbols() {
        return orderBookService.getSymbols();
    }

    @ResponseBody
    @RequestMapping(value = "/algorithms", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<String> getAlgorithms() {
        return orderBookService.getAlgorithms();
    }

    @ResponseBody
    @RequestMapping(value = "/status", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<SymbolTradingStatusDto> getTradingStatus() {
        return orderBookService.getTradingStatus();
    }

    @ResponseBody
    @RequestMapping(value = "/orders", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<OrderDto> getOrders(
            @RequestParam(name = "id", required = false) String id,
            @RequestParam(name = "from", required = false) Instant from,
            @RequestParam(name = "to", required = false) Instant to) {
        // id, from and to are all optional and reach the service as null when omitted. Spring
        // converts from and to from request text into Instant before this method runs, so they
        // must be in a form it can parse, such as ISO-8601 with a trailing Z. A value that cannot
        // be converted fails the request without calling the service.
        return orderBookService.getOrders(id, from, to);
    }

    /**
     * There is no produces attribute and the method returns void, so a successful update answers
     * with an empty body.
     */
    @ResponseBody
    @RequestMapping(value = "/update", method = RequestMethod.POST)
    @SuppressWarnings("unused")
    public void updateTradingStatus(Principal user, @RequestBody SymbolTradingStatusDto status) {
        // The service is called only if checkPermission returns normally. The Principal is then
        // passed on together with the new status.
        authorizationMaster.checkPermission(user, Permission.HALT_RESUME_TRADING);
        orderBookService.updateTradingStatus(user, status);
    }
}
