// Stand-in for the maker's ember position observer PositionObserver (no member is called in the mockup).
package lansaren.ember.service.oms.position.observer;

public interface PositionObserver {
}
