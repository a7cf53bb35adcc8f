/*
 * Time bucket sizes, from one minute up to one day.
 */
package lansaren.ember.monitor.impl.models.dto.counter;

public enum CounterResolution {
    ONE_MINUTE,
    FIVE_MINUTES,
    ONE_HOUR,
    ONE_DAY
}
