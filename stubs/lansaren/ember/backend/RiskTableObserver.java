// Stand-in for the maker's ember backend RiskTableObserver (no member is called in the mockup).
package lansaren.ember.backend;

public interface RiskTableObserver {
}
