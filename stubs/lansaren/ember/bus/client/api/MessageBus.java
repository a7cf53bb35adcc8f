// Stand-in for the maker's message bus client: opens duplex connections to the engine.
package lansaren.ember.bus.client.api;

public interface MessageBus {

    Duplex addDuplex(int id);
}
