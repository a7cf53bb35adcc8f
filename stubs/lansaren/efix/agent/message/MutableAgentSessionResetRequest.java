// Stand-in for the maker's FIX agent MutableAgentSessionResetRequest: sets a session's next sender and target sequence numbers.
package lansaren.efix.agent.message;

public class MutableAgentSessionResetRequest extends AbstractAgentSessionRequest {

    private int senderSequence;
    private int targetSequence;

    public int getSenderSequence() {
        return senderSequence;
    }

    public void setSenderSequence(final int senderSequence) {
        this.senderSequence = senderSequence;
    }

    public int getTargetSequence() {
        return targetSequence;
    }

    public void setTargetSequence(final int targetSequence) {
        this.targetSequence = targetSequence;
    }
}
