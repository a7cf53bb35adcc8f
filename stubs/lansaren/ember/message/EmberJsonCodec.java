// Stand-in for the maker's EmberJsonCodec: reads any request message whose JSON names its type in
// "$type" into the Mutable class of that type.
package lansaren.ember.message;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import lansaren.ember.message.common.MessageJsonCodec;
import lansaren.ember.message.trade.OrderCancelRequestJsonCodec;
import lansaren.ember.message.trade.OrderMassStatusRequestJsonCodec;
import lansaren.ember.message.trade.OrderNewRequestJsonCodec;
import lansaren.ember.message.trade.OrderReplaceRequestJsonCodec;
import lansaren.ember.message.trade.OrderStatusRequestJsonCodec;
import lansaren.ember.message.trade.oms.PositionRequestJsonCodec;
import lansaren.ember.message.trade.oms.PositionSnapshotJsonCodec;
import lansaren.json.JsonCodecException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class EmberJsonCodec {

    public static final EmberJsonCodec INSTANCE = new EmberJsonCodec();

    private static final JsonFactory FACTORY = new JsonFactory();

    private final Map<String, MessageJsonCodec<?, ?>> codecs = new HashMap<>();

    private EmberJsonCodec() {
        add(OrderNewRequestJsonCodec.INSTANCE);
        add(OrderCancelRequestJsonCodec.INSTANCE);
        add(OrderReplaceRequestJsonCodec.INSTANCE);
        add(OrderStatusRequestJsonCodec.INSTANCE);
        add(OrderMassStatusRequestJsonCodec.INSTANCE);
        add(PositionRequestJsonCodec.INSTANCE);
        add(PositionSnapshotJsonCodec.INSTANCE);
    }

    public Object decode(final String json) {
        final String type = findType(json);
        final MessageJsonCodec<?, ?> codec = codecs.get(type);
        if (codec == null) {
            throw new JsonCodecException("Unknown $type: " + type);
        }
        return codec.decode(json);
    }

    private void add(final MessageJsonCodec<?, ?> codec) {
        codecs.put(codec.getType(), codec);
    }

    private static String findType(final String json) {
        try (JsonParser parser = FACTORY.createParser(json)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new JsonCodecException("JSON object expected");
            }
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                final String name = parser.getCurrentName();
                final JsonToken value = parser.nextToken();
                if ("$type".equals(name) && value == JsonToken.VALUE_STRING) {
                    return parser.getText();
                }
                parser.skipChildren();
            }
            throw new JsonCodecException("Required field is missing: $type");
        } catch (final JsonProcessingException e) {
            throw new JsonCodecException(e.getOriginalMessage());
        } catch (final IOException e) {
            throw new JsonCodecException(e.getMessage());
        }
    }
}
