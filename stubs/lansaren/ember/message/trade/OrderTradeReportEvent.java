// Stand-in for the maker's ember trade message OrderTradeReportEvent.
package lansaren.ember.message.trade;

public interface OrderTradeReportEvent extends OrderTradeEvent {

    boolean hasCounterPartyOrderId();

    long getCounterPartySourceId();

    CharSequence getCounterPartyOrderId();

    long getCommission();

    long getCommissionCurrency();
}
