// Stand-in for the maker's ember risk message RiskUpdateRequest.
package lansaren.ember.message.risk;

public interface RiskUpdateRequest {
}
