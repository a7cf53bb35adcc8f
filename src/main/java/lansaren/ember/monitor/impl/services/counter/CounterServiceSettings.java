/*
 * Bean for the counter service options bound from configuration; the derivative flag starts false
 * until it is set.
 */
package lansaren.ember.monitor.impl.services.counter;

public class CounterServiceSettings {

    private boolean addDerivativeCounters;

    public boolean isAddDerivativeCounters() {
        return addDerivativeCounters;
    }

    public void setAddDerivativeCounters(boolean addDerivativeCounters) {
        this.addDerivativeCounters = addDerivativeCounters;
    }
}
