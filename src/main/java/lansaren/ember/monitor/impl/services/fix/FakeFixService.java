/*
 * Mockup-profile FIX service that makes up gateway and session data with ThreadLocalRandom on
 * every call and keeps no state. Because nothing is stored, two calls for the same component or
 * session return different values. The session actions (enable, disable, disconnect, reset) build
 * a fresh random session through getSession and overwrite only the status or sequence fields.
 */
package lansaren.ember.monitor.impl.services.fix;

import lansaren.anvil.util.io.NetworkUtil;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentFullResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentShortResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentType;
import lansaren.ember.monitor.impl.models.dto.fix.common.SessionFullResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.SessionShortResponseDto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakeFixService implements FixService {

    @Override
    public List<ComponentShortResponseDto> getComponents() {
        ArrayList<ComponentShortResponseDto> infos = new ArrayList<>();

        final ThreadLocalRandom random = ThreadLocalRandom.current();
        // The upper bound is exclusive, so there are 0 to 4 gateways; an empty list is a normal
        // result.
        final int count = random.nextInt(0, 5);

        for (int i = 0; i < count; i++) {
            final ComponentShortResponseDto info = new ComponentShortResponseDto();
            // The offset lies in [-10000, 9999] ms, so timestamps fall within about ten seconds
            // either side of now.
            info.setUpdateTimestamp(System.currentTimeMillis() + random.nextInt(-10000, 10000));
            // A coin flip picks the gateway type. The number comes from the loop index, so i = 0
            // gives MD-GATE-1 or OE-GATE-1, and no two entries in one list share a number.
            if (random.nextBoolean()) {
                info.setGatewayName("MD-GATE-" + (i + 1));
                info.setGatewayType(ComponentType.MARKET_DATA);
            } else {
                info.setGatewayName("OE-GATE-" + (i + 1));
                info.setGatewayType(ComponentType.ORDER_ENTRY);
            }

            infos.add(info);
        }
        return infos;
    }

    @Override
    public SessionFullResponseDto getSession(String componentName, String sessionName) {
        final ThreadLocalRandom random = ThreadLocalRandom.current();

        SessionFullResponseDto info = new SessionFullResponseDto();

        info.setGatewayName(componentName);
        // The type is inferred from the name prefix: "OE-GATE-2" gives ORDER_ENTRY, while
        // "MD-GATE-1" or any other name gives MARKET_DATA. A null name throws
        // NullPointerException.
        info.setGatewayType((componentName.startsWith("OE-GATE") ? ComponentType.ORDER_ENTRY : ComponentType.MARKET_DATA));
        info.setSessionId(sessionName);
        info.setSenderId("LANSAREN");
        info.setTargetId(sessionName);
        // Indexes Status by ordinal 0 to 2, so only the first three declared constants can appear,
        // and the enum must have at least three.
        info.setStatus(SessionShortResponseDto.Status.values()[random.nextInt(0, 3)]);
        // Connect and disconnect times are drawn independently, so the disconnect time may come
        // before the connect time.
        info.setConnectTimestamp(System.currentTimeMillis() + random.nextInt(-10000, 10000));
        info.setDisconnectTimestamp(System.currentTimeMillis() + random.nextInt(-10000, 10000));
        // Each address comes from passing a random int to NetworkUtil.ipv4.
        info.setLocalIp(NetworkUtil.ipv4(random.nextInt()));
        // Ports and counters use exclusive upper bounds; for example, ports fall in 0 to 59999.
        info.setLocalPort(random.nextLong(0L, 60000L));
        info.setRemoteIp(NetworkUtil.ipv4(random.nextInt()));
        info.setRemotePort(random.nextLong(0L, 60000L));
        info.setInboundSequence(random.nextLong(0L, 10000L));
        info.setOutboundSequence(random.nextLong(0L, 10000L));
        info.setBytesReceived(random.nextLong(0L, 5000000L));
        info.setBytesSent(random.nextLong(0L, 5000000L));
        info.setMessagesReceived(random.nextLong(0L, 60000L));
        info.setMessagesSent(random.nextLong(0L, 60000L));

        return info;
    }

    @Override
    public ComponentFullResponseDto getComponent(String componentName) {
        final ThreadLocalRandom random = ThreadLocalRandom.current();

        final ComponentFullResponseDto info = new ComponentFullResponseDto();
        info.setGatewayName(componentName);
        info.setGatewayType((componentName.startsWith("OE-GATE") ? ComponentType.ORDER_ENTRY : ComponentType.MARKET_DATA));
        info.setSessions(random.nextLong(0L, 1000L));
        info.setAcceptedConnections(random.nextLong(0L, 1000L));
        info.setRejectedConnections(random.nextLong(0L, 1000L));
        info.setBytesReceived(random.nextLong(0L, 5000000L));
        info.setBytesSent(random.nextLong(0L, 5000000L));
        info.setMessagesReceived(random.nextLong(0L, 60000L));
        info.setMessagesSent(random.nextLong(0L, 60000L));
        info.setUpdateTimestamp(System.currentTimeMillis() + random.nextInt(-10000, 10000));

        return info;
    }

    @Override
    public List<SessionShortResponseDto> getSessions(String componentName) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        ArrayList<SessionShortResponseDto> infos = new ArrayList<>();

        // Each element is a full session built by getSession, named SESSION-1 upward, with 0 to 99
        // in all. The full DTO goes into the short-DTO list as a subtype.
        final int count = random.nextInt(0, 100);

        for (int i = 0; i < count; i++) {
            SessionFullResponseDto info = getSession(componentName, "SESSION-" + (i + 1));
            infos.add(info);
        }

        return infos;
    }

    @Override
    public SessionFullResponseDto enableSession(String componentName, String sessionName) {
        SessionFullResponseDto session = getSession(componentName, sessionName);
        // Only the status is fixed here; every other field is freshly random, so the result does
        // not match any earlier getSession call.
        session.setStatus(SessionShortResponseDto.Status.CONNECTED);

        return session;
    }

    @Override
    public SessionFullResponseDto disableSession(String componentName, String sessionName) {
        SessionFullResponseDto session = getSession(componentName, sessionName);
        session.setStatus(SessionShortResponseDto.Status.DISABLED);

        return session;
    }

    @Override
    public SessionFullResponseDto disconnectSession(String componentName, String sessionName) {
        SessionFullResponseDto session = getSession(componentName, sessionName);
        session.setStatus(SessionShortResponseDto.Status.DISCONNECTED);

        return session;
    }

    @Override
    public SessionFullResponseDto resetSession(String componentName, String sessionName, int senderSequence, int targetSequence) {
        SessionFullResponseDto session = getSession(componentName, sessionName);
        // The int arguments widen to long; senderSequence sets the outbound sequence and
        // targetSequence sets the inbound one.
        session.setOutboundSequence(senderSequence);
        session.setInboundSequence(targetSequence);

        return session;
    }
}
