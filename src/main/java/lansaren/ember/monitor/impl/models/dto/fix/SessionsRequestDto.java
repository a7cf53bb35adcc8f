package lansaren.ember.monitor.impl.models.dto.fix;

/**
 * Asks for the sessions of a FIX gateway.
 */
public class SessionsRequestDto extends ComponentRequestDto {
}
