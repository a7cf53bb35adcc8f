/*
 * Serves position snapshots and projection descriptors from PositionService and accepts position
 * adjustments under /api/v0/positions. A snapshot request posts a projection string plus a flag
 * controlling name resolution. An adjustment requires POSITION_ADJUSTMENT. Its projection path is
 * first validated and then rewritten by unresolveProjectionPath, which replaces trader, account
 * and trader-group values with identifiers from TraderNameResolver before the path reaches the
 * service.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.monitor.impl.models.dto.position.PositionAdjustmentRequestDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionSnapshotDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionTableDescriptor;
import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;
import lansaren.ember.monitor.impl.security.authorization.Permission;
import lansaren.ember.monitor.impl.services.position.PositionService;
import lansaren.ember.monitor.impl.services.users.EmptyTraderNameResolver;
import lansaren.ember.monitor.impl.services.users.TraderNameResolver;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.ProjectionPathParser;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.security.Principal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/positions")
public class PositionController {

    private static final Log LOGGER = LogFactory.getLog(PositionController.class);

    private final PositionService positionService;

    private final TraderNameResolver traderNameResolver;
    private final AuthorizationMaster authorizationMaster;

    /**
     * JSON body of the snapshot request. resolveNames stays true unless the body sets it to false,
     * and projection is null if the body leaves it out.
     */
    public static class ProjectionPath {
        public String projection;
        public boolean resolveNames = true;
    }

    @Autowired
    public PositionController(PositionService positionService, TraderNameResolver traderNameResolver, AuthorizationMaster authorizationMaster) {
        this.positionService = positionService;
        this.traderNameResolver = traderNameResolver;
        this.authorizationMaster = authorizationMaster;
    }

    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.POST)
    @SuppressWarnings("unused")
    public PositionSnapshotDto getPositions(@RequestBody ProjectionPath projectionPath) {
        // The projection string goes straight into a Projection. Unlike adjustments, it is not
        // rewritten by unresolveProjectionPath.
        return positionService.getPositions(new Projection(projectionPath.projection), projectionPath.resolveNames);
    }

    @ResponseBody
    @RequestMapping(value = "/projections", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<PositionTableDescriptor> getProjections(Principal principal) {
        return positionService.getDescriptors();
    }

    @ResponseBody
    @RequestMapping(value = "/adjust", method = RequestMethod.POST)
    @SuppressWarnings("unused")
    public void adjustPosition(Principal user, @RequestBody PositionAdjustmentRequestDto request) {
        authorizationMaster.checkPermission(user, Permission.POSITION_ADJUSTMENT);
        // The permission is checked first. An invalid path therefore throws from
        // unresolveProjectionPath only after the check passes, and the service always receives the
        // rewritten path.
        positionService.adjustPosition(user, unresolveProjectionPath(request.getProjectionPath()), request.getAmount(), request.getIsRelativeAdjustment());
    }

    /**
     * Rebuilds the projection path with its trader, account and trader-group values replaced by
     * what TraderNameResolver returns. All other values and the key order are left unchanged. A
     * path that fails ProjectionPathParser.isValid throws a RuntimeException.
     */
    private String unresolveProjectionPath(String path) {
        if (!ProjectionPathParser.isValid(path)) {
            throw new RuntimeException("Invalid projection path");
        }

        // With EmptyTraderNameResolver, the path is returned unchanged after validation and no
        // lookups are made.
        if (traderNameResolver instanceof EmptyTraderNameResolver) {
            return path;
        }

        ProjectionPathParser parser = new ProjectionPathParser();
        parser.parse(path, projectionPath -> new Projection(CharSequenceUtil.toString(projectionPath)));

        // The array is filled by key index, so this relies on parser.size() matching the number of
        // projection keys.
        String[] values = new String[parser.size()];

        ProjectionKey[] keys = parser.getProjection().getKeys();

        // Holds the resolved trader id from the first pass. If the path has no Trader key it stays
        // null, and the second pass then passes null to the account and group lookups.
        String traderId = null;

        // The first pass copies every value and resolves the trader, so its id is known before any
        // account or group lookup. If several Trader keys appear, the last one sets traderId.
        for (int i = 0; i < keys.length; ++i) {
            values[i] = CharSequenceUtil.toString(parser.getProjectionValue(i));
            if (keys[i] == ProjectionKey.Trader) {
                values[i] = traderId = traderNameResolver.getTraderUuid(values[i]);
            }
        }

        // Accounts and trader groups are resolved against the trader id, which is why this is a
        // separate loop. It still works when Account or TraderGroup comes before Trader in the key
        // order.
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i] == ProjectionKey.Account) {
                values[i] = traderNameResolver.getAccountUuid(traderId, values[i]);
            } else if (keys[i] == ProjectionKey.TraderGroup) {
                values[i] = traderNameResolver.getTraderGroupUuid(traderId, values[i]);
            }
        }

        // Rebuilds the textual path from the parsed projection's keys and the rewritten values.
        return new ConstProjectionPath(parser.getProjection(), values).toString();
    }
}
