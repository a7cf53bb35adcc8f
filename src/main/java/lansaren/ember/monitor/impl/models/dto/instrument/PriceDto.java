/*
 * Latest prices for one symbol: trade, bid, ask and settlement. Each price is kept as text rather
 * than as a number, so whatever fills it decides the format.
 */
package lansaren.ember.monitor.impl.models.dto.instrument;

public class PriceDto {

    /**
     * No parsing or validation happens on set. Any field left unset stays null, and toString
     * prints it as "null".
     */
    private String symbol;
    private String tradePrice;
    private String bidPrice;
    private String askPrice;
    private String settlementPrice;

    @Override
    public String toString() {
        // toString wraps only symbol and tradePrice in single quotes. For symbol "ABC" with every
        // price unset, it prints PriceDto {symbol='ABC', tradePrice='null', bidPrice=null,
        // askPrice=null, settlementPrice=null}.
        return "PriceDto {" +
                "symbol='" + symbol + '\'' +
                ", tradePrice='" + tradePrice + '\'' +
                ", bidPrice=" + bidPrice +
                ", askPrice=" + askPrice +
                ", settlementPrice=" + settlementPrice +
                '}';
    }

    public PriceDto() {
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getTradePrice() {
        return tradePrice;
    }

    public void setTradePrice(String tradePrice) {
        this.tradePrice = tradePrice;
    }

    public String getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(String bidPrice) {
        this.bidPrice = bidPrice;
    }

    public String getAskPrice() {
        return askPrice;
    }

    public void setAskPrice(String askPrice) {
        this.askPrice = askPrice;
    }

    public String getSettlementPrice() {
        return settlementPrice;
    }

    public void setSettlementPrice(String settlementPrice) {
        this.settlementPrice = settlementPrice;
    }

}
