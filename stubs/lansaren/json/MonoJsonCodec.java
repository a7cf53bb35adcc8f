// Stand-in for the maker's MonoJsonCodec: reads one JSON object field by field into a new object,
// with Jackson's streaming parser; a subclass reads each field in onField.
package lansaren.json;

import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.util.collections.generated.ObjectArrayList;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;

public abstract class MonoJsonCodec<A, B extends A> implements JsonCodec<A> {

    private static final JsonFactory FACTORY = new JsonFactory();

    @Override
    public A decode(final byte[] json) {
        try (JsonParser parser = FACTORY.createParser(json)) {
            return decodeDocument(parser);
        } catch (final IOException e) {
            throw failure(e);
        }
    }

    @Override
    public A decode(final String json) {
        try (JsonParser parser = FACTORY.createParser(json)) {
            return decodeDocument(parser);
        } catch (final IOException e) {
            throw failure(e);
        }
    }

    protected abstract B newObject();

    /**
     * Reads the value of field name, on which the parser stands, and returns the mask with the
     * field's bit marked.
     */
    protected abstract long onField(String name, JsonParser parser, B object, long mask) throws Exception;

    protected static String parseTextValue(final JsonParser parser) throws IOException {
        if (parser.currentToken() != JsonToken.VALUE_STRING) {
            throw new IllegalArgumentException("text expected");
        }
        return parser.getText();
    }

    protected static long parseTimestampValue(final JsonParser parser) throws IOException {
        return Instant.parse(parseTextValue(parser)).toEpochMilli();
    }

    protected static long parseDecimalValue(final JsonParser parser) throws IOException {
        final JsonToken token = parser.currentToken();
        if (token != JsonToken.VALUE_STRING && token != JsonToken.VALUE_NUMBER_INT && token != JsonToken.VALUE_NUMBER_FLOAT) {
            throw new IllegalArgumentException("decimal expected");
        }
        final long value;
        try {
            value = Decimal64Utils.parse(parser.getText());
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("decimal expected");
        }
        if (Decimal64Utils.isNaN(value)) {
            throw new IllegalArgumentException("decimal expected");
        }
        return value;
    }

    protected static long parseAlphanumericValue(final JsonParser parser) throws IOException {
        return AlphanumericCodec.encode(parseTextValue(parser));
    }

    protected static long parseLongValue(final JsonParser parser) throws IOException {
        if (parser.currentToken() != JsonToken.VALUE_NUMBER_INT) {
            throw new IllegalArgumentException("integer expected");
        }
        return parser.getLongValue();
    }

    protected static int parseIntValue(final JsonParser parser) throws IOException {
        if (parser.currentToken() != JsonToken.VALUE_NUMBER_INT) {
            throw new IllegalArgumentException("integer expected");
        }
        return parser.getIntValue();
    }

    protected static boolean parseBooleanValue(final JsonParser parser) {
        final JsonToken token = parser.currentToken();
        if (token != JsonToken.VALUE_TRUE && token != JsonToken.VALUE_FALSE) {
            throw new IllegalArgumentException("boolean expected");
        }
        return token == JsonToken.VALUE_TRUE;
    }

    protected static <E extends Enum<E>> E parseEnumValue(final JsonParser parser, final Class<E> type) throws IOException {
        final String text = parseTextValue(parser);
        try {
            return Enum.valueOf(type, text);
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("one of " + Arrays.toString(type.getEnumConstants()) + " expected");
        }
    }

    /**
     * Reads an array of objects, each with the given codec.
     */
    protected static <T> ObjectArrayList<T> parseObjects(final JsonParser parser, final MonoJsonCodec<T, ?> codec) throws IOException {
        if (parser.currentToken() != JsonToken.START_ARRAY) {
            throw new IllegalArgumentException("array expected");
        }
        final ObjectArrayList<T> result = new ObjectArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            result.add(codec.decodeObject(parser));
        }
        return result;
    }

    protected static void verify(final String expected, final String actual) {
        if (!expected.equals(actual)) {
            throw new JsonCodecException("Unexpected $type: " + actual + " (expected " + expected + ")");
        }
    }

    /**
     * Marks bit index of the mask for field name; a field given twice is refused.
     */
    protected static long mark(final String name, final int index, final long mask) {
        final long bit = 1L << index;
        if ((mask & bit) != 0) {
            throw new JsonCodecException("Duplicate field: " + name);
        }
        return mask | bit;
    }

    private A decodeDocument(final JsonParser parser) throws IOException {
        parser.nextToken();
        final A result = decodeObject(parser);
        if (parser.nextToken() != null) {
            throw new JsonCodecException("Unexpected content after the object");
        }
        return result;
    }

    private B decodeObject(final JsonParser parser) throws IOException {
        if (parser.currentToken() != JsonToken.START_OBJECT) {
            throw new JsonCodecException("JSON object expected");
        }
        final B object = newObject();
        long mask = 0;
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            final String name = parser.getCurrentName();
            parser.nextToken();
            try {
                mask = onField(name, parser, object, mask);
            } catch (final JsonCodecException | JsonProcessingException e) {
                throw e;
            } catch (final Exception e) {
                throw new JsonCodecException("Invalid value of field " + name + ": " + e.getMessage());
            }
        }
        return object;
    }

    private static JsonCodecException failure(final IOException e) {
        return new JsonCodecException(e instanceof JsonProcessingException ? ((JsonProcessingException) e).getOriginalMessage() : e.getMessage());
    }
}
