// Stand-in for the maker's DelayDef: the settings of a retry delay growing linearly (milliseconds).
package lansaren.ember.definition;

import lansaren.anvil.util.delay.Delay;
import lansaren.anvil.util.delay.LinearDelay;

public class DelayDef {

    private long initial = 1000;
    private long max = 60_000;
    private long step = 1000;

    public void setInitial(final long initial) {
        this.initial = initial;
    }

    public void setMax(final long max) {
        this.max = max;
    }

    public void setStep(final long step) {
        this.step = step;
    }

    public Delay create() {
        return new LinearDelay(initial, max, step);
    }
}
