/*
 * Builds the monitor's order views from a backend order. It copies identifiers, state, timestamps,
 * prices and quantities, and turns account, trader and trader-group keys into names through the
 * resolver. The detail view adds the order's history as bracketed text. A caller may pass an
 * existing DTO to fill in place, or null to get a new one. A null order returns whatever DTO was
 * passed, unchanged.
 */
package lansaren.ember.monitor.impl.models.converters;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.StringUtil;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.backend.BackendOrder;
import lansaren.ember.monitor.impl.models.dto.OrderDetailsDto;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.services.users.TraderNameResolver;
import lansaren.ember.service.data.OrderEntryReq;

import java.util.Deque;
import java.util.Iterator;

public class OrderDtoConverter {

    public static OrderDto convert(BackendOrder o, TraderNameResolver traderNameResolver) {
        return convert(null, o, traderNameResolver);
    }

    /**
     * Every field is overwritten on each call, so a reused DTO keeps nothing from an earlier
     * order. The working order is dereferenced for time-in-force, expiry, prices and external id,
     * so the backend order must carry one.
     */
    public static OrderDto convert(OrderDto dto, BackendOrder o, TraderNameResolver traderNameResolver) {
        if (o == null)
            return dto;

        if (dto == null)
            dto = new OrderDto();

        OrderEntryReq workingOrder = o.getWorkingOrder();

        dto.setSource(AlphanumericCodec.decode(o.getSourceId()));
        dto.setCorrelationId(CharSequenceUtil.toString(o.getCorrelationId()));
        dto.setParentSource(AlphanumericCodec.decode(o.getParentSourceId()));
        dto.setParentCorrelationId(CharSequenceUtil.toString(o.getParentCorrelationId()));
        dto.setSubmissionTime(o.getSubmissionTime());
        dto.setUpdateTime(o.getUpdateTimestamp());
        dto.setStatus(o.getState());
        dto.setSide(o.getSide());
        dto.setInstrumentType(o.getInstrumentType());
        dto.setSymbol(StringUtil.toString(o.getSymbol()));
        dto.setType(o.getOrderType());
        dto.setTimeInForce(workingOrder.getTimeInForce());

        // Long.MIN_VALUE is the unset marker for these times. It becomes null, so the view shows
        // no value instead of the smallest long.
        dto.setExpireTime(workingOrder.getExpireTime() == Long.MIN_VALUE ? null : workingOrder.getExpireTime());
        dto.setSettlementDate(o.getSettlementDate() == Long.MIN_VALUE ? null : o.getSettlementDate());
        dto.setSettlementType(toSettlementTypeName(o.getSettlementType()));

        dto.setAvgExecutedPrice(Converters.format(o.getAvgExecutedPrice()));
        dto.setLimitPrice(Converters.format(workingOrder.getLimitPrice()));
        dto.setStopPrice(Converters.format(workingOrder.getStopPrice()));
        dto.setTotalCommission(Converters.format(o.getTotalCommission()));
        dto.setWorkingQuantity(Converters.format(o.getWorkingQuantity()));
        dto.setTotalExecutedQuantity(Converters.format(o.getTotalExecutedQuantity()));
        dto.setMaxPendingOrderQuantity(Converters.format(o.getMaxOrderQuantity()));
        dto.setRemainingQuantity(Converters.format(o.getRemainingQuantity()));

        dto.setReason(CharSequenceUtil.toString(o.getReason()));
        dto.setOriginalTime(o.getOriginalTime());
        dto.setFixOrderStatus(o.getFixOrderStatus());

        dto.setExchange(AlphanumericCodec.decode(o.getExchangeId()));
        dto.setCurrency(AlphanumericCodec.decode(o.getCurrency()));
        dto.setDestination(AlphanumericCodec.decode(o.getDestinationId()));

        // Account, trader and trader group are stored as keys and shown as names looked up by the
        // resolver. Clearing account, clearing broker and party are copied as plain strings.
        dto.setAccount(traderNameResolver.getAccountName(CharSequenceUtil.toString(o.getAccount())));
        dto.setClearingAccount(CharSequenceUtil.toString(o.getClearingAccount()));
        dto.setClearingBroker(CharSequenceUtil.toString(o.getClearingBroker()));
        dto.setParty(CharSequenceUtil.toString(o.getParty()));
        dto.setTrader(traderNameResolver.getTraderName(CharSequenceUtil.toString(o.getTrader())));
        dto.setTraderGroup(traderNameResolver.getTraderGroupName(CharSequenceUtil.toString(o.getTraderGroup())));

        dto.setModuleKey(StringUtil.toString(o.getModuleKey()));
        dto.setPortfolioKey(StringUtil.toString(o.getPortfolioKey()));
        dto.setExternalOrderId(StringUtil.toString(workingOrder.getExternalId()));
        return dto;
    }

    public static OrderDetailsDto convertDetails(OrderDetailsDto dto, BackendOrder o, TraderNameResolver traderNameResolver) {
        if (o == null)
            return dto;

        if (dto == null)
            dto = new OrderDetailsDto();

        // The nested order view is always built fresh through convert(null, ...), even when dto
        // already holds one.
        dto.setOrderDto(convert(null, o, traderNameResolver));
        dto.setHistory(formatHistory(o).toString());

        return dto;
    }

    public static AsciiStringBuilder formatHistory(BackendOrder o) {
        return formatHistory(o.getHistory(), o.getHistoryDepth());
    }

    /**
     * The buffer is pre-sized at 400 chars per entry as a starting capacity. Entries are read
     * newest-first through descendingIterator, and each index is historyDepth minus one, counting
     * down. Example: depth 5 with 3 entries gives indexes 4, 3 and 2, where 4 is the tail entry.
     * The entry text is written without quotes, so it is only valid JSON when every entry already
     * renders as a JSON value.
     */
    public static AsciiStringBuilder formatHistory(Deque<AppendableEntryBuilder> list, int historyDepth) {
        AsciiStringBuilder sb = new AsciiStringBuilder(400 * list.size());

        sb.append('[');

        Iterator<AppendableEntryBuilder> it = list.descendingIterator();

        while (it.hasNext()) {
            CharSequence text = it.next().builder();

            // A length above 1 means an object follows the opening bracket, so commas fall only
            // between objects and an empty deque yields "[]".
            if (sb.length() > 1)
                sb.append(',');

            sb.append('{')
                    .append('"').append("index").append('"').append(':').append(--historyDepth).append(',')
                    .append('"').append("entry").append('"').append(':').append(text)
                    .append('}');
        }

        sb.append(']');
        return sb;
    }

    /**
     * Maps settlement codes "0", "1" and "2" to SPOT, TOD and TOM. Any other value passes through
     * as its string form, so "3" stays "3".
     */
    public static String toSettlementTypeName(CharSequence s) {
        if (CharSequenceUtil.equals("0", s))
            return "SPOT";

        if (CharSequenceUtil.equals("1", s))
            return "TOD";

        if (CharSequenceUtil.equals("2", s))
            return "TOM";

        return CharSequenceUtil.toString(s);
    }

}
