// Stand-in for the maker's ember trade message MutableOrderStatusEvent.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

public class MutableOrderStatusEvent extends AbstractOrderEvent implements OrderStatusEvent {

    private OrderStatus orderStatus;
    private boolean orderUnknown;
    private boolean lastReport;

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(final OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    @Override
    public boolean isOrderUnknown() {
        return orderUnknown;
    }

    public void setOrderUnknown(final boolean orderUnknown) {
        this.orderUnknown = orderUnknown;
    }

    @Override
    public boolean isLastReport() {
        return lastReport;
    }

    public void setLastReport(final boolean lastReport) {
        this.lastReport = lastReport;
    }

    public MutableOrderStatusEvent copy() {
        return (MutableOrderStatusEvent) copyMessage();
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.enumeration("orderStatus", orderStatus).flag("orderUnknown", orderUnknown).flag("lastReport", lastReport);
    }
}
