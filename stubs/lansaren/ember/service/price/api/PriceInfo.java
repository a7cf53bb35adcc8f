// Stand-in for the maker's ember PriceInfo: the latest prices of one instrument (Decimal64, NaN when none).
package lansaren.ember.service.price.api;

public interface PriceInfo {

    String getSymbol();

    /** True while the instrument has no price at all. */
    boolean isEmpty();

    long getLastTradePrice();

    /** The best bid (true) or ask (false). */
    long getPrice(boolean bid);

    long getSettlementPrice();
}
