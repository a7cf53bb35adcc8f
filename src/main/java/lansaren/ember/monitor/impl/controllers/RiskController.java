/*
 * Serves risk tables over REST under /api/v0/risks and rewrites the Trader, Account and
 * TraderGroup values in each row through TraderNameResolver in both directions. Reads pass the
 * table from RiskService through resolveUuids before returning it. Updates first require
 * CHANGE_RISK_LIMITS. The incoming commands then go through unresolveUuids before RiskService
 * applies them, and the table it returns is resolved again.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableDescriptor;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableRowDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableUpdateDto;
import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;
import lansaren.ember.monitor.impl.security.authorization.Permission;
import lansaren.ember.monitor.impl.services.risk.RiskService;
import lansaren.ember.monitor.impl.services.users.TraderNameResolver;
import lansaren.util.collections.CharSequenceToObjectMap;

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
@RequestMapping(path = "/api/v0/risks")
public class RiskController {

    private final RiskService riskService;
    private final TraderNameResolver traderNameResolver;
    private final AuthorizationMaster authorizationMaster;

    @Autowired
    public RiskController(RiskService riskService,
                          TraderNameResolver traderNameResolver,
                          AuthorizationMaster authorizationMaster) {
        this.riskService = riskService;
        this.traderNameResolver = traderNameResolver;
        this.authorizationMaster = authorizationMaster;
    }

    @ResponseBody
    @RequestMapping(path = "/projections", method = RequestMethod.GET, produces = "application/json")
    public List<RiskTableDescriptor> getProjections(Principal principal) {
        // The descriptors are returned as the service gives them; no row values are rewritten and
        // the principal is not used.
        return riskService.getDescriptors();
    }

    @ResponseBody
    @RequestMapping(path = "/table", method = RequestMethod.GET, produces = "application/json")
    public RiskTableDto getRiskTable(Principal principal, @RequestParam("projection") String projection) {
        // The projection string is passed through unchecked, and the table's rows are rewritten
        // before it is serialised.
        return resolveUuids(riskService.getRiskTable(projection));
    }

    @ResponseBody
    @RequestMapping(path = "/update", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    public RiskTableDto updateRiskTable(Principal principal, @RequestBody RiskTableUpdateDto update) {
        // This check runs before any resolver lookup or service call, so the update is neither
        // converted nor applied until the check returns.
        authorizationMaster.checkPermission(principal, Permission.CHANGE_RISK_LIMITS);

        // The order is fixed: command rows are converted back first, RiskService applies them, and
        // the resulting table is rewritten for the response.
        return resolveUuids(riskService.updateRiskTable(principal, unresolveUuids(update)));
    }

    /**
     * Replaces each row's Trader, Account and TraderGroup entries in place with the resolver's
     * name lookups and returns the same table object. Each key is handled independently. A key
     * whose get returns null is left absent rather than written.
     */
    private RiskTableDto resolveUuids(RiskTableDto riskTable) {
        riskTable.getRows().forEach(
            row -> {
                CharSequenceToObjectMap<String> rowData = row.getRow();
                String trader = rowData.get(ProjectionKey.Trader.name());
                if (trader != null) {
                    rowData.put(ProjectionKey.Trader.name(), traderNameResolver.getTraderName(trader));
                }
                String account = rowData.get(ProjectionKey.Account.name());
                if (account != null) {
                    rowData.put(ProjectionKey.Account.name(), traderNameResolver.getAccountName(account));
                }
                String traderGroup = rowData.get(ProjectionKey.TraderGroup.name());
                if (traderGroup != null) {
                    rowData.put(ProjectionKey.TraderGroup.name(), traderNameResolver.getTraderGroupName(traderGroup));
                }
            }
        );

        return riskTable;
    }

    /**
     * Converts each command row the other way, also in place, and returns the same update object.
     * Unlike resolveUuids, the keys depend on each other: account and trader-group lookups receive
     * the trader value, which is null when the row has no Trader entry.
     */
    private RiskTableUpdateDto unresolveUuids(RiskTableUpdateDto update) {
        update.getCommands().forEach(command -> {
            RiskTableRowDto riskTableRowDto = command.getRow();

            CharSequenceToObjectMap<String> row = riskTableRowDto.getRow();
            String trader = row.get(ProjectionKey.Trader.name());
            if (trader != null) {
                // The assignment inside the call keeps the converted trader for the lookups below.
                // For a row {Trader: T1, Account: A1}, Trader becomes getTraderUuid("T1"), and
                // Account becomes getAccountUuid(that result, "A1"). Moving this block after the
                // others would pass the unconverted T1 instead.
                row.put(ProjectionKey.Trader.name(), trader = traderNameResolver.getTraderUuid(trader));
            }
            String account = row.get(ProjectionKey.Account.name());
            if (account != null) {
                row.put(ProjectionKey.Account.name(), traderNameResolver.getAccountUuid(trader, account));
            }
            String traderGroup = row.get(ProjectionKey.TraderGroup.name());
            if (traderGroup != null) {
                row.put(ProjectionKey.TraderGroup.name(), traderNameResolver.getTraderGroupUuid(trader, traderGroup));
            }
        });

        return update;
    }
}
