package lansaren.ember.monitor.impl.models.dto.fix;

/**
 * Asks to set the sequence numbers of a FIX session; a number left out counts as 0.
 */
public class SessionResetRequestDto extends SessionRequestDto {

    /**
     * Boxed, so an omitted number arrives as null rather than 0, and the two cases can be told
     * apart.
     */
    private Long outboundSequence;
    private Long inboundSequence;

    public Long getOutboundSequence() {
        return outboundSequence;
    }

    public void setOutboundSequence(Long outboundSequence) {
        this.outboundSequence = outboundSequence;
    }

    public Long getInboundSequence() {
        return inboundSequence;
    }

    public void setInboundSequence(Long inboundSequence) {
        this.inboundSequence = inboundSequence;
    }
}
