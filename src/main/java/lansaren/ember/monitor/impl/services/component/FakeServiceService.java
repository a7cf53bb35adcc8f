/*
 * Stands in for the live service monitor under the mockup profile by building nine fixed connector
 * and algorithm rows with random counters, affinity strings and enabled flags. One ServiceTableDto
 * and a name-keyed map hold the same ServiceDto objects, so enabling or disabling through the map
 * shows up in the table. Every public call first runs updateTable, which adds random amounts to
 * the counters and re-rolls connector status, so the numbers grow from one poll to the next.
 */
package lansaren.ember.monitor.impl.services.component;

import lansaren.ember.monitor.impl.models.dto.service.ServiceDto;
import lansaren.ember.monitor.impl.models.dto.service.ServiceTableDto;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakeServiceService implements ServiceService {

    /**
     * Points at the same DTO instances that table holds, so a change made through it needs no copy
     * back into the table.
     */
    private final Map<String, ServiceDto> map;
    private final ServiceTableDto table;

    public FakeServiceService() {
        List<ServiceDto> services = new ArrayList<>();
        services.add(service("NIAGARA", ServiceDto.Type.Algorithm));
        services.add(service("KRAKEN", ServiceDto.Type.Connector));
        services.add(service("BITFINXEX", ServiceDto.Type.Connector));
        services.add(service("SIM", ServiceDto.Type.Connector));
        services.add(service("GDAX", ServiceDto.Type.Connector));
        services.add(service("BINANCE", ServiceDto.Type.Connector));
        services.add(service("TWAP", ServiceDto.Type.Algorithm));
        services.add(service("VWAP", ServiceDto.Type.Algorithm));
        services.add(service("SOR", ServiceDto.Type.Algorithm));

        ServiceTableDto table = new ServiceTableDto();
        table.setServices(services);

        Map<String, ServiceDto> map = new HashMap<>();
        services.forEach(service -> {
            map.put(service.getName(), service);
        });

        this.table = table;
        this.map = map;
    }

    @Override
    public synchronized ServiceTableDto getServices() {
        updateTable();
        return table;
    }

    @Override
    public synchronized ServiceDto enableService(Principal user, String name) {
        ServiceDto service = map.get(name);
        service.setEnabled(true);
        updateTable();
        return service;
    }

    @Override
    public synchronized ServiceDto disableService(Principal user, String name) {
        ServiceDto service = map.get(name);
        service.setEnabled(false);
        updateTable();
        return service;
    }

    /**
     * Each call adds 0 to 999 to both message counts and 0 to 9 to both failed-offer counts, since
     * nextLong's upper bound is exclusive; connectors get a fresh coin-flip status while
     * algorithms are never given one.
     */
    private void updateTable() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (ServiceDto service : table.getServices()) {
            service.setInboundMessages(service.getInboundMessages() + random.nextLong(0, 1000));
            service.setOutboundMessages(service.getOutboundMessages() + random.nextLong(0, 1000));
            service.setInboundFailedOffers(service.getInboundFailedOffers() + random.nextLong(0, 10));
            service.setOutboundFailedOffers(service.getOutboundFailedOffers() + random.nextLong(0, 10));
            if (service.getType() == ServiceDto.Type.Connector) {
                service.setStatus(random.nextBoolean() ? ServiceDto.Status.Connected : ServiceDto.Status.Disconnected);
            }
        }
    }

    private static ServiceDto service(String name, ServiceDto.Type type) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        ServiceDto service = new ServiceDto();
        service.setName(name);
        service.setType(type);
        // Builds a string such as 3-14,25 from three draws, in 0 to 9, 10 to 19 and 20 to 29.
        service.setAffinity(random.nextInt(0, 10) + "-" + random.nextInt(10, 20) + "," + random.nextInt(20, 30));
        service.setInboundMessages(random.nextLong(0, 1000));
        service.setOutboundMessages(random.nextLong(0, 1000));
        service.setInboundFailedOffers(random.nextLong(0, 100));
        service.setOutboundFailedOffers(random.nextLong(0, 100));
        if (type == ServiceDto.Type.Connector) {
            service.setStatus(random.nextBoolean() ? ServiceDto.Status.Connected : ServiceDto.Status.Disconnected);
        }
        service.setEnabled(random.nextBoolean());
        return service;
    }

}
