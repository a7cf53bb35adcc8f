/*
 * Gives the current flowchart as a serialized text snapshot.
 */
package lansaren.ember.monitor.impl.services.flowchart;

public interface FlowchartService {
    String get();
}
