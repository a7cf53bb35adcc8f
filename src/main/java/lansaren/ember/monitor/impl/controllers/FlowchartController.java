/*
 * Returns the flowchart from FlowchartService as a ready-made String at GET /api/ember/chart. The
 * controller adds no processing and no permission check, and it does not read the Principal
 * argument.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.monitor.impl.services.flowchart.FlowchartService;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ember")
public final class FlowchartController {
    private final FlowchartService service;

    @Autowired
    public FlowchartController(FlowchartService service) {
        this.service = service;
    }

    @ResponseBody
    @RequestMapping(value = "/chart", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public String getChart(Principal principal) {
        // The string is written as-is under a JSON content type, so the service has to supply text
        // that is already JSON.
        return service.get();
    }
}
