/*
 * Wraps the service list in one bean. The list starts null, and setServices stores the given
 * reference as it is.
 */
package lansaren.ember.monitor.impl.models.dto.service;

import java.util.List;

/**
 * The engine's connectors and algorithms.
 */
public class ServiceTableDto {

    private List<ServiceDto> services;

    public List<ServiceDto> getServices() {
        return services;
    }

    public void setServices(List<ServiceDto> services) {
        this.services = services;
    }
}
