// Stand-in for the maker's TimeBase message codec: a message is one JSON object on one line, its
// stored type in "$type" (the message's class name when written by a loader), then its properties:
//   {"$type":"lansaren.timebase.api.messages.balance.BalanceMessage","symbol":"USD","timeStampMs":1700000000000,...}
// Properties marked @Alphanumeric are written as text ("exchangeId":"COINBASE") and @Decimal ones as
// decimal text ("price":"100.5"; a number is read too); entries of an interface type carry their class
// in "$type", relative to that interface's package (".L2EntryNew").
package lansaren.qsrv.hf.tickdb.file;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.io.IOException;

final class MessageLines {

    private static final String TYPE = "$type";
    private static final ObjectMapper MAPPER = createMapper();

    private MessageLines() {
    }

    static String write(final InstrumentMessage message) {
        final ObjectNode node = MAPPER.createObjectNode();
        node.put(TYPE, message.getClass().getName());
        node.setAll((ObjectNode) MAPPER.valueToTree(message));
        return node.toString();
    }

    /** Returns the line's stored type, or null when the line is not a JSON object with one. */
    static String type(final String line) {
        try {
            final JsonNode type = MAPPER.readTree(line).get(TYPE);
            return type == null ? null : type.asText();
        } catch (final JsonProcessingException e) {
            return null;
        }
    }

    /** Returns null when the type loader gives no class for the type. */
    static InstrumentMessage read(final String line, final String type, final TypeLoader loader) {
        try {
            final Class<?> messageClass = loader != null ? loader.load(type) : Class.forName(type);
            return messageClass == null ? null : (InstrumentMessage) MAPPER.readValue(line, messageClass);
        } catch (final ClassNotFoundException | IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static ObjectMapper createMapper() {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.setAnnotationIntrospector(new Introspector());
        mapper.registerModule(new SimpleModule().addAbstractTypeMapping(ObjectList.class, ObjectArrayList.class));
        mapper.setDefaultTyping(new ObjectMapper.DefaultTypeResolverBuilder(ObjectMapper.DefaultTyping.NON_CONCRETE_AND_ARRAYS,
                LaissezFaireSubTypeValidator.instance) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean useForType(final JavaType type) {
                final String name = type.getRawClass().getName();
                return type.isAbstract() && !type.isContainerType() && !name.startsWith("java.") && !name.startsWith("com.fasterxml.");
            }
        }.init(JsonTypeInfo.Id.MINIMAL_CLASS, null).inclusion(JsonTypeInfo.As.PROPERTY).typeProperty(TYPE));
        return mapper;
    }

    private static final class Introspector extends JacksonAnnotationIntrospector {

        private static final long serialVersionUID = 1L;

        @Override
        public Object findSerializer(final Annotated member) {
            if (member.hasAnnotation(Alphanumeric.class)) {
                return new LongText(true);
            }
            if (member.hasAnnotation(Decimal.class)) {
                return new LongText(false);
            }
            return super.findSerializer(member);
        }

        @Override
        public Object findDeserializer(final Annotated member) {
            if (member.hasAnnotation(Alphanumeric.class)) {
                return new TextLong(true);
            }
            if (member.hasAnnotation(Decimal.class)) {
                return new TextLong(false);
            }
            return super.findDeserializer(member);
        }
    }

    private static final class LongText extends StdSerializer<Long> {

        private static final long serialVersionUID = 1L;
        private final boolean alphanumeric;

        LongText(final boolean alphanumeric) {
            super(Long.class);
            this.alphanumeric = alphanumeric;
        }

        @Override
        public void serialize(final Long value, final JsonGenerator out, final SerializerProvider provider) throws IOException {
            if (alphanumeric) {
                out.writeString(AlphanumericCodec.decode(value));
            } else if (Decimal64Utils.isNaN(value)) {
                out.writeNull();
            } else {
                out.writeString(Decimal64Utils.toString(value));
            }
        }
    }

    private static final class TextLong extends StdDeserializer<Long> {

        private static final long serialVersionUID = 1L;
        private final boolean alphanumeric;

        TextLong(final boolean alphanumeric) {
            super(Long.class);
            this.alphanumeric = alphanumeric;
        }

        @Override
        public Long deserialize(final JsonParser in, final DeserializationContext context) throws IOException {
            final String text = in.getValueAsString();
            return alphanumeric ? AlphanumericCodec.encode(text) : Decimal64Utils.parse(text);
        }

        @Override
        public Long getNullValue(final DeserializationContext context) {
            return alphanumeric ? 0L : Decimal64Utils.parse("NaN");
        }
    }
}
