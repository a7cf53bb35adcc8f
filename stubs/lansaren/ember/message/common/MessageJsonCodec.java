// Stand-in helper for the maker's message JSON codecs: reads a message's fields by name into its
// Mutable class; "$type", when present, must name the message.
package lansaren.ember.message.common;

import com.fasterxml.jackson.core.JsonParser;

import lansaren.json.JsonCodecException;
import lansaren.json.MonoJsonCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public abstract class MessageJsonCodec<A, B extends A> extends MonoJsonCodec<A, B> {

    private final String type;
    private final Supplier<B> factory;
    private final Map<String, Field<B>> fields = new HashMap<>();

    protected MessageJsonCodec(final String type, final Supplier<B> factory) {
        this.type = type;
        this.factory = factory;
    }

    public String getType() {
        return type;
    }

    protected final void field(final String name, final Reader<B> reader) {
        fields.put(name, new Field<>(fields.size() + 1, reader));
    }

    @Override
    protected B newObject() {
        return factory.get();
    }

    @Override
    protected long onField(final String name, final JsonParser parser, final B object, final long mask) throws Exception {
        if ("$type".equals(name)) {
            verify(type, parseTextValue(parser));
            return mark(name, 0, mask);
        }
        final Field<B> field = fields.get(name);
        if (field == null) {
            throw new JsonCodecException("Unknown field: " + name);
        }
        final long marked = mark(name, field.index, mask);
        field.reader.read(parser, object);
        return marked;
    }

    protected interface Reader<B> {

        void read(JsonParser parser, B object) throws Exception;
    }

    private static final class Field<B> {

        private final int index;
        private final Reader<B> reader;

        private Field(final int index, final Reader<B> reader) {
            this.index = index;
            this.reader = reader;
        }
    }
}
