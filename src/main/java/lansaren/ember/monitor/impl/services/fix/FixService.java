/*
 * Contract for reading FIX gateway components and their sessions, and for acting on a single
 * session. Components are addressed by name and sessions by component name plus session name. Each
 * session action returns a full session DTO.
 */
package lansaren.ember.monitor.impl.services.fix;

import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentFullResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentShortResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.SessionFullResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.SessionShortResponseDto;

import java.util.List;

public interface FixService {
    List<ComponentShortResponseDto> getComponents();

    ComponentFullResponseDto getComponent(String componentName);

    List<SessionShortResponseDto> getSessions(String componentName);

    SessionFullResponseDto getSession(String componentName, String sessionName);

    SessionFullResponseDto enableSession(String componentName, String sessionName);

    SessionFullResponseDto disableSession(String componentName, String sessionName);

    SessionFullResponseDto disconnectSession(String componentName, String sessionName);

    /**
     * senderSequence and targetSequence are the new sequence numbers to apply to the named
     * session.
     */
    SessionFullResponseDto resetSession(String componentName, String sessionName, int senderSequence, int targetSequence);
}
