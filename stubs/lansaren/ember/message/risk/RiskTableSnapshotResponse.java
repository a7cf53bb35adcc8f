// Stand-in for the maker's ember risk message RiskTableSnapshotResponse.
package lansaren.ember.message.risk;

public interface RiskTableSnapshotResponse {
}
