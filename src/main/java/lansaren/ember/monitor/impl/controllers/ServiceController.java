/*
 * Serves the service table over REST under /api/v0/services and lets a caller enable or disable a
 * service by name, with all work delegated to ServiceService. Enable and disable both check
 * ENABLE_DISABLE_SERVICE before the service call and pass the caller's Principal along. Listing
 * takes no Principal and makes no check.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.monitor.impl.models.dto.service.ServiceDto;
import lansaren.ember.monitor.impl.models.dto.service.ServiceTableDto;
import lansaren.ember.monitor.impl.security.authorization.AuthorizationMaster;
import lansaren.ember.monitor.impl.security.authorization.Permission;
import lansaren.ember.monitor.impl.services.component.ServiceService;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v0/services")
public class ServiceController {

    private final ServiceService service;
    private final AuthorizationMaster authorizationMaster;

    @Autowired
    public ServiceController(
            ServiceService service,
            AuthorizationMaster authorizationMaster
    ) {
        this.service = service;
        this.authorizationMaster = authorizationMaster;
    }

    @ResponseBody
    @RequestMapping(
            path = "/table",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ServiceTableDto getServices() {
        // The table is returned exactly as ServiceService builds it.
        return service.getServices();
    }

    @ResponseBody
    @RequestMapping(
            path = "/enable",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ServiceDto enableService(Principal user, @RequestParam String name) {
        // The name is a required query parameter because @RequestParam defaults to required, so
        // Spring rejects a request without it before this check runs.
        authorizationMaster.checkPermission(user, Permission.ENABLE_DISABLE_SERVICE);

        return service.enableService(user, name);
    }

    @ResponseBody
    @RequestMapping(
            path = "/disable",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ServiceDto disableService(Principal user, @RequestParam String name) {
        // Same permission and parameter rules as enableService; the two endpoints differ only in
        // the service method they call.
        authorizationMaster.checkPermission(user, Permission.ENABLE_DISABLE_SERVICE);

        return service.disableService(user, name);
    }

}
