// Stand-in for the maker's ember risk message MutableRiskUpdateResponse: the engine's answer to a risk update.
package lansaren.ember.message.risk;

public class MutableRiskUpdateResponse implements RiskUpdateResponse {

    private final String requestId;
    private final String errorMessage;

    public MutableRiskUpdateResponse(final CharSequence requestId, final String errorMessage) {
        this.requestId = requestId == null ? null : requestId.toString();
        this.errorMessage = errorMessage;
    }

    @Override
    public CharSequence getRequestId() {
        return requestId;
    }

    @Override
    public boolean isSuccess() {
        return errorMessage == null;
    }

    @Override
    public CharSequence getErrorMessage() {
        return errorMessage;
    }
}
