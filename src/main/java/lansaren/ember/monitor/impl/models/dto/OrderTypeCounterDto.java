/*
 * Running count of orders for one order type.
 */
package lansaren.ember.monitor.impl.models.dto;

public class OrderTypeCounterDto {

    private CharSequence type;
    private long count;

    public OrderTypeCounterDto(CharSequence type, long count) {
        this.type = type;
        this.count = count;
    }

    @Override
    public String toString() {
        return "OrderTypeCounterDto{" +
                "type=" + type +
                ", count=" + count +
                '}';
    }

    public CharSequence getType() {
        return type;
    }

    public void setType(CharSequence type) {
        this.type = type;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Adds one to the count with no overflow check. A counter created with count 0 and incremented
     * three times reports count 3.
     */
    public void increment() {
        this.count++;
    }

}
