/*
 * Lists the monitored services and switches one on or off by name for a user; a live class and a
 * mockup class implement it.
 */
package lansaren.ember.monitor.impl.services.component;

import lansaren.ember.monitor.impl.models.dto.service.ServiceDto;
import lansaren.ember.monitor.impl.models.dto.service.ServiceTableDto;

import java.security.Principal;

public interface ServiceService {

    ServiceTableDto getServices();

    ServiceDto enableService(Principal user, String name);

    ServiceDto disableService(Principal user, String name);

}
