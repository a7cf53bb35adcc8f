// Stand-in for the maker's UI L2Action: what an order book entry does to the book.
package lansaren.cwui.dto;

public enum L2Action {
    INSERT,
    UPDATE,
    DELETE,
    DELETE_FROM,
    TRADE
}
