/*
 * Models a flowchart edge whose volume comes from a message counter wrapped in a
 * CounterBasedVolume, reporting zero volume when no volume object was created.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.counter.ReadableCounter;

public class MessageBusConnection extends AbstractConnection {

    private final CounterBasedVolume volume;

    public MessageBusConnection(Node source, Node target, ReadableCounter messagesCounter,
                                ReadableCounter backPressureDisconnects) {
        super(source, target);
        this.volume = CounterBasedVolume.create(messagesCounter);
    }

    @Override
    protected double getNormalVolume() {
        return volume != null ? volume.get() : 0.0;
    }

}
