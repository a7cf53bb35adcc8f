/*
 * Tests the two JSON decoders. AuthRequestJsonCodec reads only an AuthRequest, and EmberJsonCodec
 * picks the message class from $type. Both refuse bad input with a JsonCodecException whose
 * message names the problem. The parameterised cases pin that message text exactly, so wording
 * changes in the codecs show up here.
 */
package lansaren.ember.monitor.impl.models.codecs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import lansaren.ember.message.EmberJsonCodec;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.monitor.impl.models.dto.AuthRequest;
import lansaren.json.JsonCodecException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JsonCodecsTest {

    @Test
    void authRequestIsRead() {
        // $type may be left out for an AuthRequest. A missing signature leaves hasSignature false
        // rather than failing. The ISO timestamp with milliseconds becomes epoch milliseconds.
        final AuthRequest request = AuthRequestJsonCodec.INSTANCE.decode("{\"apiKey\":\"k\",\"salt\":\"s\",\"timestamp\":\"2024-01-02T03:04:05.678Z\"}");
        assertThat(request.getApiKey()).isEqualTo("k");
        assertThat(request.hasSignature()).isFalse();
        assertThat(request.getTimestamp()).isEqualTo(1704164645678L);
    }

    /**
     * Each case is the JSON, a pipe, then the expected message. The pipe delimiter keeps the
     * commas inside the JSON from splitting a case. Single quotes stand for double quotes and are
     * swapped before decoding. The cases cover an unknown field, a $type that is not AuthRequest,
     * a repeated field, a wrong value type, an unparsable timestamp, a non-object and trailing
     * content.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{'apiKey':'k','role':'admin'}                | Unknown field: role",
            "{'$type':'AuthResponse'}                     | Unexpected $type: AuthResponse (expected AuthRequest)",
            "{'apiKey':'k','apiKey':'k'}                  | Duplicate field: apiKey",
            "{'apiKey':1}                                 | Invalid value of field apiKey: text expected",
            "{'timestamp':'yesterday'}                    | Invalid value of field timestamp: Text 'yesterday' could not be parsed at index 0",
            "[]                                           | JSON object expected",
            "{}{}                                         | Unexpected content after the object",
    })
    void authRequestIsRefused(String json, String message) {
        assertThatThrownBy(() -> AuthRequestJsonCodec.INSTANCE.decode(json.replace('\'', '"')))
                .isInstanceOf(JsonCodecException.class).hasMessage(message);
    }

    @Test
    void messageIsReadByTypeAndPrintedBack() {
        // toString writes the message back as JSON. The input is written in that exact field order
        // and number form, so a byte-for-byte match shows nothing was lost or reformatted,
        // including "1.5", "100" and the attribute list.
        final String json = "{\"$type\":\"OrderNewRequest\",\"sourceId\":\"SRC\",\"timestamp\":\"2024-01-02T03:04:05.678Z\",\"orderId\":\"o1\","
                + "\"symbol\":\"BTCUSD\",\"side\":\"BUY\",\"orderType\":\"LIMIT\",\"quantity\":\"1.5\",\"limitPrice\":\"100\","
                + "\"timeInForce\":\"DAY\",\"exchangeId\":\"SIM\",\"attributes\":[{\"key\":6001,\"value\":\"x\"}]}";
        final Object message = EmberJsonCodec.INSTANCE.decode(json);
        assertThat(message).isInstanceOf(MutableOrderNewRequest.class);
        assertThat(message.toString()).isEqualTo(json);
    }

    /**
     * Unlike AuthRequest, $type is required here and must name a known message. Enum errors list
     * the allowed values. NaN and booleans are refused as decimals, and a text sequence is refused
     * as an integer. A field nested inside attributes is reported by its own name, key. A field is
     * refused when it is not defined for the message named by $type.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{'orderId':'o1'}                                     | Required field is missing: $type",
            "{'$type':'OrderEvent'}                               | Unknown $type: OrderEvent",
            "{'$type':'OrderNewRequest','side':'UP'}              | Invalid value of field side: one of [BUY, SELL] expected",
            "{'$type':'OrderNewRequest','quantity':'NaN'}         | Invalid value of field quantity: decimal expected",
            "{'$type':'OrderNewRequest','quantity':true}          | Invalid value of field quantity: decimal expected",
            "{'$type':'OrderCancelRequest','sequence':'1'}        | Invalid value of field sequence: integer expected",
            "{'$type':'OrderStatusRequest','attributes':[{'key':'k'}]} | Invalid value of field key: integer expected",
            "{'$type':'PositionRequest','projection':'Source','size':1} | Unknown field: size",
    })
    void messageIsRefused(String json, String message) {
        assertThatThrownBy(() -> EmberJsonCodec.INSTANCE.decode(json.replace('\'', '"')))
                .isInstanceOf(JsonCodecException.class).hasMessage(message);
    }
}
