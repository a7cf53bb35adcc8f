package lansaren.ember.monitor.impl.models.dto.fix;

/**
 * Asks to disable a session of a FIX gateway.
 */
public class SessionDisableRequestDto extends SessionRequestDto {
}
