/*
 * Exposes one read-only JSON endpoint, GET /api/v0/counters/descriptors, which returns the counter
 * descriptors supplied by the injected CounterService without changing them.
 */
package lansaren.ember.monitor.impl.controllers;

import lansaren.ember.monitor.impl.models.dto.counter.CounterDescriptorDto;
import lansaren.ember.monitor.impl.services.counter.CounterService;

import java.security.Principal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/counters")
public final class CounterController {

    private final CounterService service;

    @Autowired
    public CounterController(CounterService service) {
        this.service = service;
    }

    /**
     * The Principal argument is accepted but never read, and there is no permission check. The
     * list is serialized to JSON exactly as the service returns it.
     */
    @ResponseBody
    @RequestMapping(value = "/descriptors", method = RequestMethod.GET, produces = "application/json")
    @SuppressWarnings("unused")
    public List<CounterDescriptorDto> getDescriptors(Principal principal) {
        return service.getDescriptors();
    }
}
