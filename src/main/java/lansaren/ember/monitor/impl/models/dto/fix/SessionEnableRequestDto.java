package lansaren.ember.monitor.impl.models.dto.fix;

/**
 * Asks to enable a session of a FIX gateway.
 */
public class SessionEnableRequestDto extends SessionRequestDto {
}
