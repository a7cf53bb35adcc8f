package lansaren.ember.monitor.impl.models.dto.fix;

/**
 * Asks to disconnect a session of a FIX gateway.
 */
public class SessionDisconnectRequestDto extends SessionRequestDto {
}
