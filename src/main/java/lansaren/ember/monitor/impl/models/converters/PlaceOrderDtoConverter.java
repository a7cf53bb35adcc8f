/*
 * Turns a place-order form from the monitor into order request messages. A new order and a replace
 * both go through the shared convert, which fills the common fields. Then each public method adds
 * its own ids. The trader name is resolved to a uuid first, and that uuid scopes the account and
 * trader-group lookups that follow. Every request is flagged as manual and carries the form's
 * custom attributes.
 */
package lansaren.ember.monitor.impl.models.converters;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.MutableCustomAttribute;
import lansaren.ember.message.trade.MutableOrderEntryRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.OrderFlags;
import lansaren.ember.monitor.impl.models.dto.PlaceOrderDto;
import lansaren.ember.monitor.impl.services.users.TraderNameResolver;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.util.List;

public class PlaceOrderDtoConverter {

    /**
     * A replace uses the form's order id as both the original and the correlation order id. Module
     * and portfolio keys are set only on new orders.
     */
    public static MutableOrderReplaceRequest convertReplaceOrderRequest(PlaceOrderDto dto, TraderNameResolver traderNameResolver) {
        MutableOrderReplaceRequest orr = new MutableOrderReplaceRequest();

        convert(dto, traderNameResolver, orr);
        orr.setOriginalOrderId(dto.getOrderId());
        orr.setCorrelationOrderId(dto.getOrderId());

        return orr;
    }

    /**
     * Unlike a replace, the new request takes the form's order id directly as its own, together
     * with the module and portfolio keys.
     */
    public static MutableOrderNewRequest convertNewOrderRequest(PlaceOrderDto dto, TraderNameResolver traderNameResolver) {
        MutableOrderNewRequest onr = new MutableOrderNewRequest();
        convert(dto, traderNameResolver, onr);
        onr.setOrderId(dto.getOrderId());
        onr.setModuleKey(dto.getModuleKey());
        onr.setPortfolioKey(dto.getPortfolioKey());
        return onr;
    }

    /**
     * The numeric text fields are parsed to Decimal64 values before being stored on the request.
     * Source, destination and exchange are encoded through AlphanumericCodec.
     */
    private static void convert(PlaceOrderDto dto, TraderNameResolver traderNameResolver, MutableOrderEntryRequest oer) {
        oer.setSourceId(AlphanumericCodec.encode(dto.getSource()));
        oer.setDestinationId(AlphanumericCodec.encode(dto.getDestination()));
        oer.setQuantity(Converters.parseDecimal64(dto.getQuantity()));
        oer.setMinQuantity(Converters.parseDecimal64(dto.getMinQuantity()));
        oer.setDisplayQuantity(Converters.parseDecimal64(dto.getDisplayQuantity()));
        oer.setLimitPrice(Converters.parseDecimal64(dto.getLimitPrice()));
        oer.setStopPrice(Converters.parseDecimal64(dto.getStopPrice()));
        oer.setPegDifference(Converters.parseDecimal64(dto.getPegDifference()));
        oer.setOrderType(dto.getOrderType());

        String traderKey = dto.getTrader();

        // traderKey is reassigned to the resolved uuid, so the account and group lookups below
        // receive the uuid, not the name. When no trader is given, those lookups receive null.
        if (traderKey != null)
            oer.setTraderId(traderKey = traderNameResolver.getTraderUuid(traderKey));

        String accountName = dto.getAccount();
        
        // The account and trader group are only set when the form supplies them. Otherwise the
        // request fields are left as the new request object holds them.
        if (accountName != null)
            oer.setAccount(traderNameResolver.getAccountUuid(traderKey, accountName));

        String traderGroupName = dto.getTraderGroup();
        
        if (traderGroupName != null)
            oer.setTraderGroup(traderNameResolver.getTraderGroupUuid(traderKey, traderGroupName));

        oer.setParty(dto.getParty());
        oer.setClearingBroker(dto.getClearingBroker());
        oer.setClearingAccount(dto.getClearingAccount());

        oer.setSymbol(dto.getSymbol());
        oer.setExchangeId(AlphanumericCodec.encode(dto.getExchange()));
        oer.setSide(dto.getSide());
        oer.setTimeInForce(dto.getTimeInForce());
        oer.setExpireTime(dto.getExpireTime());

        // The flags are replaced, not OR-ed, with a single bit at the MANUAL ordinal, so every
        // request built here carries exactly that flag.
        oer.setFlags(1 << OrderFlags.MANUAL.ordinal());
        oer.setAttributes(parseCustomAttributes(dto));
    }

    /**
     * Returns null when the form has no attribute list, so the request has no attributes. An empty
     * list gives an empty result. Keys and values are copied into new attribute objects in list
     * order.
     */
    private static ObjectList<CustomAttribute> parseCustomAttributes(PlaceOrderDto dto) {
        List<PlaceOrderDto.Attribute> attributes = dto.getAttributes();

        ObjectArrayList<CustomAttribute> result = null;

        if (attributes != null) {
            int size;
            PlaceOrderDto.Attribute attribute;
            MutableCustomAttribute customAttribute;

            result = new ObjectArrayList<CustomAttribute>(size = attributes.size());

            for (int i = 0; i < size; i++) {
                attribute = attributes.get(i);
                customAttribute = new MutableCustomAttribute();
                customAttribute.setKey(attribute.getKey());
                customAttribute.setValue(attribute.getValue());

                result.add(customAttribute);
            }
        }

        return result;
    }

}
