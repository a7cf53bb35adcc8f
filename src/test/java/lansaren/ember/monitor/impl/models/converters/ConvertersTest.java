/*
 * Tests the text conversions in Converters and the DTO converters built on them. Decimal64 values
 * are formatted by cutting to a precision, and ISO timestamps become UTC milliseconds. A
 * BackendOrder becomes an OrderDto in which unset fields are null. A PlaceOrderDto form becomes a
 * new-order or replace request, whose JSON toString is parsed with Jackson so fields can be
 * checked by name. EmptyTraderNameResolver is passed to every converter call as the name resolver.
 */
package lansaren.ember.monitor.impl.models.converters;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.backend.BackendOrder;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.PlaceOrderDto;
import lansaren.ember.monitor.impl.services.users.EmptyTraderNameResolver;

import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConvertersTest {

    private static final EmptyTraderNameResolver NAMES = new EmptyTraderNameResolver();

    @Test
    void decimalsAreCutToThePrecisionAndNullIsNaN() {
        assertThat(Converters.format(Decimal64Utils.parse("100.25"))).isEqualTo("100.25");
        // Cut, not rounded, to 8 fraction digits by default.
        assertThat(Converters.format(Decimal64Utils.parse("1.999999999"))).isEqualTo("1.99999999");
        // A precision of 2 keeps two fraction digits, so 1.23456 becomes 1.23. A precision of 0
        // keeps the integer part, 1. A negative precision cuts nothing, so the value prints in
        // full.
        assertThat(Converters.format(Decimal64Utils.parse("1.23456"), 2)).isEqualTo("1.23");
        assertThat(Converters.format(Decimal64Utils.parse("1.23456"), 0)).isEqualTo("1");
        assertThat(Converters.format(Decimal64Utils.parse("1.23456"), -1)).isEqualTo("1.23456");

        // A null text parses to a value that formats back to null, so an absent decimal survives a
        // round trip as absent.
        assertThat(Converters.format(Converters.parseDecimal64(null))).isNull();
        // A text that is no number fails as an IllegalArgumentException, which the REST layer answers with 400.
        assertThatThrownBy(() -> Converters.parseDecimal64("ten")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void timestampsAreUtcMillisecondsAndUnsetBecomesNull() {
        // The timestamp text must carry milliseconds: the same instant without the .678 fraction
        // is refused. null maps to Long.MIN_VALUE, the value this code uses for an unset
        // timestamp.
        assertThat(Converters.parseTimestamp("2020-01-02T03:04:05.678Z")).isEqualTo(1577934245678L);
        assertThat(Converters.parseTimestamp(null)).isEqualTo(Long.MIN_VALUE);
        assertThatThrownBy(() -> Converters.parseTimestamp("2020-01-02T03:04:05Z")).isInstanceOf(DateTimeParseException.class);

        // Only some fields are set. The source id is stored as an alphanumeric-encoded long and
        // comes back as its text. Settlement type code "2" is shown as TOM. Expire time, exchange
        // and limit price stay unset and come out null.
        final BackendOrder order = new BackendOrder();
        order.setSourceId(AlphanumericCodec.encode("WEBUI"));
        order.setSettlementDate(1577934245678L);
        order.setSettlementType("2");
        order.setWorkingQuantity(Decimal64Utils.parse("5.5"));
        final OrderDto dto = OrderDtoConverter.convert(order, NAMES);
        assertThat(dto.getExpireTime()).isNull();
        assertThat(dto.getSettlementDate()).isEqualTo(1577934245678L);
        assertThat(dto.getSettlementType()).isEqualTo("TOM");
        assertThat(dto.getSource()).isEqualTo("WEBUI");
        assertThat(dto.getExchange()).isNull();
        assertThat(dto.getWorkingQuantity()).isEqualTo("5.5");
        assertThat(dto.getLimitPrice()).isNull();
    }

    @Test
    @SuppressWarnings("unchecked")
    void orderFormsBecomeNewAndReplaceRequests() throws Exception {
        final PlaceOrderDto form = new PlaceOrderDto();
        form.setSource("WEBUI");
        form.setDestination("DMA");
        form.setOrderId("42");
        form.setQuantity("100.25");
        form.setLimitPrice("99.5");
        form.setOrderType(OrderType.LIMIT);
        form.setSide(Side.SELL);
        form.setSymbol("BTCUSD");
        form.setTrader("alice");
        form.setModuleKey("M1");
        final PlaceOrderDto.Attribute attribute = new PlaceOrderDto.Attribute();
        attribute.setKey(6000);
        attribute.setValue("x");
        form.setAttributes(List.of(attribute));

        final ObjectMapper json = new ObjectMapper();
        // The new-order request carries every field set on the form, including the attribute list,
        // and flags 1. Stop price, expire time and account were never set, so they are left out of
        // the JSON rather than written as null.
        final Map<String, Object> placed = json.readValue(PlaceOrderDtoConverter.convertNewOrderRequest(form, NAMES).toString(), Map.class);
        assertThat(placed).containsEntry("sourceId", "WEBUI").containsEntry("destinationId", "DMA").containsEntry("orderId", "42")
                .containsEntry("quantity", "100.25").containsEntry("limitPrice", "99.5").containsEntry("side", "SELL")
                .containsEntry("orderType", "LIMIT").containsEntry("traderId", "alice").containsEntry("moduleKey", "M1")
                .containsEntry("flags", 1).containsEntry("attributes", List.of(Map.of("key", 6000, "value", "x")))
                .doesNotContainKeys("stopPrice", "expireTime", "account");

        // With the attribute list now null, the replace request takes the form's order id as both
        // originalOrderId and correlationOrderId. It carries no orderId, moduleKey or attributes.
        form.setAttributes(null);
        final Map<String, Object> replaced = json.readValue(PlaceOrderDtoConverter.convertReplaceOrderRequest(form, NAMES).toString(), Map.class);
        assertThat(replaced).containsEntry("originalOrderId", "42").containsEntry("correlationOrderId", "42")
                .doesNotContainKeys("orderId", "moduleKey", "attributes");
    }
}
