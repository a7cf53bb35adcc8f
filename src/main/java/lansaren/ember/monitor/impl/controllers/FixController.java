/*
 * Provides the REST API for FIX gateways and their sessions under /api/v0/fix, and hands every
 * operation to FixService. The read operations (gateway list, gateway info, session list and
 * session info) run without a permission check. All reads except the gateway list take the gateway
 * name and session id from a posted JSON body rather than from the URL. Each of the four
 * session-changing operations (enable, disable, disconnect and sequence reset) follows the same
 * order: log a warning naming the gateway, session and user, ask AuthorizationMaster for
 * CONTROL_FIX_SESSION, then call the service.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.Util;
import lansaren.ember.monitor.impl.models.dto.fix.ComponentRequestDto;
import lansaren.ember.monitor.impl.models.dto.fix.SessionDisableRequestDto;
import lansaren.ember.monitor.impl.models.dto.fix.SessionDisconnectRequestDto;
import lansaren.ember.monitor.impl.models.dto.fix.SessionEnableRequestDto;
import lansaren.ember.monitor.impl.models.dto.fix.SessionRequestDto;
import lansaren.ember.monitor.impl.models.dto.fix.SessionResetRequestDto;
import lansaren.ember.monitor.impl.models.dto.fix.SessionsRequestDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentFullResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentShortResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.SessionFullResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.SessionShortResponseDto;
import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;
import lansaren.ember.monitor.impl.security.authorization.Permission;
import lansaren.ember.monitor.impl.services.fix.FixService;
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
@RequestMapping("/api/v0/fix")
public class FixController {

    /**
     * Used only by the session-control methods, to record which user asked for each action on
     * which gateway and session.
     */
    private static final Log LOG = LogFactory.getLog(FixController.class);

    private final FixService service;
    private final AuthorizationMaster authorizationMaster;

    @Autowired
    public FixController(FixService service, AuthorizationMaster authorizationMaster) {
        this.service = service;
        this.authorizationMaster = authorizationMaster;
    }

    /**
     * This is the only GET endpoint here. Every other endpoint is a POST whose body names the
     * gateway.
     */
    @ResponseBody
    @RequestMapping(value = "/gateways", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<ComponentShortResponseDto> components() {
        return service.getComponents();
    }

    @ResponseBody
    @RequestMapping(value = "/gateway/info", method = RequestMethod.POST, produces = "application/json")
    @SuppressWarnings("unused")
    public ComponentFullResponseDto component(@RequestBody ComponentRequestDto request) {
        return service.getComponent(request.getGatewayName());
    }

    @ResponseBody
    @RequestMapping(value = "/gateway/sessions", method = RequestMethod.POST, produces = "application/json")
    @SuppressWarnings("unused")
    public List<SessionShortResponseDto> sessions(@RequestBody SessionsRequestDto request) {
        return service.getSessions(request.getGatewayName());
    }

    @ResponseBody
    @RequestMapping(value = "/gateway/session/info", method = RequestMethod.POST, produces = "application/json")
    @SuppressWarnings("unused")
    public SessionFullResponseDto session(@RequestBody SessionRequestDto request) {
        return service.getSession(request.getGatewayName(), request.getSessionId());
    }

    @ResponseBody
    @RequestMapping(value = "/gateway/session/enable", method = RequestMethod.POST, produces = "application/json")
    @SuppressWarnings("unused")
    public SessionFullResponseDto enableSession(Principal user, @RequestBody SessionEnableRequestDto request) {
        // Logging comes before checkPermission, so the request is recorded even if that check ends
        // the call.
        LOG.warn("FIX session %s:%s enabled by user %s")
                .with(request.getGatewayName())
                .with(request.getSessionId())
                .with(Util.getUserName(user));
        // The service is reached only if checkPermission returns normally, so this call must stay
        // ahead of the state-changing service call.
        authorizationMaster.checkPermission(user, Permission.CONTROL_FIX_SESSION);
        return service.enableSession(request.getGatewayName(), request.getSessionId());
    }

    @ResponseBody
    @RequestMapping(value = "/gateway/session/disable", method = RequestMethod.POST, produces = "application/json")
    @SuppressWarnings("unused")
    public SessionFullResponseDto disableSession(Principal user, @RequestBody SessionDisableRequestDto request) {
        LOG.warn("FIX session %s:%s disabled by user %s")
                .with(request.getGatewayName())
                .with(request.getSessionId())
                .with(Util.getUserName(user));
        authorizationMaster.checkPermission(user, Permission.CONTROL_FIX_SESSION);
        return service.disableSession(request.getGatewayName(), request.getSessionId());
    }

    @ResponseBody
    @RequestMapping(value = "/gateway/session/disconnect", method = RequestMethod.POST, produces = "application/json")
    @SuppressWarnings("unused")
    public SessionFullResponseDto disconnectSession(Principal user, @RequestBody SessionDisconnectRequestDto request) {
        // Follows the same log, check, act order as enableSession. The message carries the
        // gateway, the session and the user in that order.
        LOG.warn("Disconnect requested for %s:%s by user %s").with(request.getGatewayName()).with(request.getSessionId()).with(Util.getUserName(user));
        authorizationMaster.checkPermission(user, Permission.CONTROL_FIX_SESSION);
        return service.disconnectSession(request.getGatewayName(), request.getSessionId());
    }

    @ResponseBody
    @RequestMapping(value = "/gateway/session/reset", method = RequestMethod.POST, produces = "application/json")
    @SuppressWarnings("unused")
    public SessionFullResponseDto resetSession(Principal user, @RequestBody SessionResetRequestDto request) {
        LOG.warn("Reset sequence numbers requested for %s:%s by user %s")
                .with(request.getGatewayName())
                .with(request.getSessionId())
                .with(Util.getUserName(user));
        authorizationMaster.checkPermission(user, Permission.CONTROL_FIX_SESSION);
        // A missing outbound or inbound sequence in the body becomes 0 before resetSession is
        // called. For example, a body with outboundSequence 25 and no inboundSequence calls
        // resetSession(gateway, session, 25, 0). How 0 is treated is up to the service.
        return service.resetSession(request.getGatewayName(), request.getSessionId(),
                request.getOutboundSequence() == null ? 0 : request.getOutboundSequence().intValue(),
                request.getInboundSequence() == null ? 0 : request.getInboundSequence().intValue());
    }
}
