// Stand-in for the maker's ember EmberEngineRoleCounter: the engine's Ember.Role counter holds a NodeStatus ordinal.
package lansaren.ember.service.engine;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.counter.ReadableCounter;

public final class EmberEngineRoleCounter {

    private EmberEngineRoleCounter() {
    }

    public static NodeStatus getValue(final ReadableCounter roleCounter) {
        final long value = roleCounter.getVolatile();
        return value >= 0 && value < NodeStatus.values().length ? NodeStatus.values()[(int) value] : null;
    }
}
