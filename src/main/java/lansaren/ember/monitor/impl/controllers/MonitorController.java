/*
 * Answers general monitor queries under /api/ember: version, status, order-type statistics,
 * authentication info, and the current user with their permissions. Most endpoints forward
 * straight to MonitorService or AuthInfoService. Only /user does work of its own, combining the
 * Principal's name with the permission list from AuthorizationMaster. No endpoint here checks a
 * permission, and several accept a Principal they never read.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.monitor.impl.models.dto.AuthInfoDto;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.StatusDto;
import lansaren.ember.monitor.impl.models.dto.UserDto;
import lansaren.ember.monitor.impl.models.dto.VersionDto;
import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;
import lansaren.ember.monitor.impl.security.authorization.Permission;
import lansaren.ember.monitor.impl.services.monitor.MonitorService;
import lansaren.ember.monitor.impl.services.oid.AuthInfoService;

import java.security.Principal;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ember")
public class MonitorController {

    private final AuthInfoService authInfoService;
    private final MonitorService service;
    private final AuthorizationMaster authorizationMaster;

    @Autowired
    public MonitorController(AuthInfoService authInfoService, MonitorService service, AuthorizationMaster authorizationMaster) {

        this.authInfoService = authInfoService;
        this.service = service;
        this.authorizationMaster = authorizationMaster;
    }

    /**
     * Carries no value, so it is mapped to the base path itself, and GET /api/ember returns the
     * version.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public VersionDto getVersion(Principal user) {
        return service.getVersion();
    }

    @ResponseBody
    @RequestMapping(value = "/user", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public UserDto getUser(Principal user) {
        // A request with no authenticated principal fails here with a RuntimeException and never
        // reaches AuthorizationMaster.
        if (user == null)
            throw new RuntimeException("Unknown principal");
        // Each Permission is mapped through value(), so the JSON lists permission values rather
        // than enum constant names. Their order is the order listPermissions returns.
        return new UserDto(user.getName(), authorizationMaster.listPermissions(user)
                .stream()
                .map(Permission::value)
                .collect(Collectors.toList()));
    }

    /**
     * Unlike the other endpoints, this one takes no Principal and returns whatever AuthInfoService
     * reports.
     */
    @ResponseBody
    @RequestMapping(value = "/authInfo", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public AuthInfoDto getAuthInfo() {
        return authInfoService.getAuthInfo();
    }

    @ResponseBody
    @RequestMapping(value = "/status", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public StatusDto getStatus(Principal user) {
        return service.getStatus();
    }

    @ResponseBody
    @RequestMapping(value = "/statistics/orders/type", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public OrderTypeCounterDto[] getOrderTypeStatistics(Principal user) {
        return service.getOrderTypeStatistics();
    }
}
