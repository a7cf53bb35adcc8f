// Stand-in for the maker's UI Side: book side of an order book entry.
package lansaren.cwui.dto;

public enum Side {
    BUY,
    SELL
}
