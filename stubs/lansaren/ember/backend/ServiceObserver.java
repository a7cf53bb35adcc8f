// Stand-in for the maker's ember backend ServiceObserver: hears the engine's answers to service kill switch requests.
package lansaren.ember.backend;

import lansaren.ember.message.service.ServiceKillSwitchRequest;

import java.util.function.Consumer;

public interface ServiceObserver {

    void setListener(Consumer<ServiceKillSwitchRequest> listener);
}
