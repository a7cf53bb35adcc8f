/*
 * Fills a trade view from a trade event and the order it belongs to. Side, symbol and exchange
 * come from the event when it carries them and from the order otherwise. The event's source and
 * destination are written swapped. The message type, counterparty and commission are then set
 * according to which event subclass arrived. A passed DTO is filled in place; null creates one.
 */
package lansaren.ember.monitor.impl.models.converters;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.TypeConstants;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.monitor.impl.models.dto.TradeDto;
import lansaren.ember.service.data.Order;

public class TradeDtoConverter {

    /**
     * The order and the event must both be non-null, because each is read unconditionally.
     */
    public static TradeDto convert(Order o, TradeDto dto, OrderTradeEvent e) {

        if (dto == null)
            dto = new TradeDto();

        dto.setOrderId(e.getOrderId());
        dto.setExecutionId(e.getEventId());

        dto.setFillQuantity(e.getTradeQuantity());
        dto.setFillPrice(e.getTradePrice());

        // The has-checks decide the source of each value per field, so one trade can mix event and
        // order values.
        dto.setSide(e.hasSide() ? e.getSide() : o.getSide());
        dto.setSymbol(e.hasSymbol() ? e.getSymbol() : o.getSymbol());
        dto.setExchange(e.hasExchangeId() ? e.getExchangeId() : o.getExchangeId());

        dto.setOrderSource(o.getSourceId());

        dto.setOriginalTime(e.getTimestamp());
        dto.setTradeDate(e.getTradeDate());
        dto.setSettlementDate(e.getSettlementDate());
        dto.setSequenceNumber(e.getSequenceNumber());

        // Swapped on purpose in the mapping: the event's destination id becomes the trade's source
        // and its source id becomes the trade's destination.
        dto.setSource(e.getDestinationId());
        dto.setDestination(e.getSourceId());

        fillMessageTypeAndMore(dto, e);
        return dto;
    }

    /**
     * Sets the message type from the event subclass. Counterparty and commission are always
     * written, with null where unknown, so a reused DTO keeps no stale value.
     */
    private static void fillMessageTypeAndMore(TradeDto dto, OrderTradeEvent e) {
        // Commission and its currency are first reset to their null markers. Only the report
        // branch replaces them, so cancel, correct and unknown events show no commission.
        dto.setCommission(Decimal64Utils.NULL);
        dto.setCommissionCurrency(TypeConstants.ALPHANUMERIC_NULL);
        if (e instanceof OrderTradeReportEvent) {
            OrderTradeReportEvent r = (OrderTradeReportEvent) e;

            dto.setMessageType(TradeDto.MessageType.REPORT);

            if (r.hasCounterPartyOrderId())
                dto.setCounterparty(AlphanumericCodec.decode(r.getCounterPartySourceId()) + ':' + r.getCounterPartyOrderId());
            else
                dto.setCounterparty(null);

            dto.setCommission(r.getCommission());
            dto.setCommissionCurrency(r.getCommissionCurrency());
        } else if (e instanceof OrderTradeCancelEvent) {
            dto.setMessageType(TradeDto.MessageType.CANCEL);
            dto.setCounterparty(null);
        } else if (e instanceof OrderTradeCorrectEvent) {
            dto.setMessageType(TradeDto.MessageType.CORRECT);
            dto.setCounterparty(null);
        } else {
            dto.setMessageType(TradeDto.MessageType.UNKNOWN);
            dto.setCounterparty(null);
        }
    }

}
