// Stand-in for the maker's ember backend RiskTableObserver: the engine's risk tables and its answers to updates.
package lansaren.ember.backend;

import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;

import java.util.Collection;

public interface RiskTableObserver {

    Collection<RiskTableDefinition> getDefinitions();

    void addListener(Listener listener);

    void visit(String projection, Visitor visitor);

    interface Listener {

        void onUpdateResponse(RiskUpdateResponse response);
    }

    interface Visitor {

        void visit(String projection, String[] keys, Iterable<String[]> rows);
    }
}
