/*
 * Serves instrument prices and symbols under /api/v0/instruments through InstrumentService. Both
 * queries take an optional symbol pattern and pass the fixed cap MAX_RECORD_COUNT to the service
 * as the limit. Price updates require CHANGE_INSTRUMENT_PRICES, checked before the service is
 * called. The read endpoints have no check.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.monitor.impl.models.dto.instrument.PriceDto;
import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;
import lansaren.ember.monitor.impl.security.authorization.Permission;
import lansaren.ember.monitor.impl.services.instrument.InstrumentService;

import java.security.Principal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/instruments")
public class InstrumentController {

    /**
     * Upper bound passed as the limit argument to both list queries, so neither request can ask
     * the service for more than 100 records.
     */
    private static final int MAX_RECORD_COUNT = 100;

    private final InstrumentService instrumentService;
    private final AuthorizationMaster authorizationMaster;

    @Autowired
    public InstrumentController(InstrumentService instrumentService, AuthorizationMaster authorizationMaster) {
        this.instrumentService = instrumentService;
        this.authorizationMaster = authorizationMaster;
    }

    @ResponseBody
    @RequestMapping(value = "/prices", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<PriceDto> getPrices(@RequestParam(value = "select", required = false) String symbolPattern, @RequestParam(value = "skipEmpty", required = false, defaultValue = "true") boolean skipEmpty) {
        // When select is omitted, symbolPattern is null. skipEmpty is true unless the request sets
        // it. Both values go to the service unchanged, together with the 100-record cap.
        return instrumentService.getPrices(symbolPattern, skipEmpty, MAX_RECORD_COUNT);
    }

    @ResponseBody
    @RequestMapping(value = "/update", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    @SuppressWarnings("unused")
    public void updatePrice(Principal principal, @RequestBody PriceDto price) {
        // The service update runs only if checkPermission returns normally, so keep the check
        // first.
        authorizationMaster.checkPermission(principal, Permission.CHANGE_INSTRUMENT_PRICES);
        instrumentService.updatePrice(price);
    }

    @ResponseBody
    @RequestMapping(value = "/symbols", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<String> getSymbols(@RequestParam(value = "select", required = false) String symbolPattern) {
        // Same optional pattern and cap as getPrices, but with no skipEmpty flag.
        return instrumentService.getSymbols(symbolPattern, MAX_RECORD_COUNT);
    }
}
