// Stand-in for the maker's ember risk message RiskUpdateResponse.
package lansaren.ember.message.risk;

public interface RiskUpdateResponse {

    CharSequence getRequestId();

    boolean isSuccess();

    CharSequence getErrorMessage();
}
