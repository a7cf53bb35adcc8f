// Stand-in helper for the maker's message text form: builds the JSON that message toString() prints.
package lansaren.ember.message.common;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.util.collections.generated.ObjectList;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class MessageJson {

    public static final long DECIMAL64_NULL = Decimal64Utils.NULL;

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final StringBuilder out = new StringBuilder(256).append('{');

    public MessageJson() {
    }

    public MessageJson(final Object message) {
        final String name = message.getClass().getSimpleName();
        text("$type", name.startsWith("Mutable") ? name.substring("Mutable".length()) : name);
    }

    public MessageJson text(final String name, final CharSequence value) {
        if (value != null) {
            name(name);
            quote(value);
        }
        return this;
    }

    public MessageJson enumeration(final String name, final Enum<?> value) {
        return text(name, value == null ? null : value.name());
    }

    public MessageJson number(final String name, final long value) {
        if (value != Long.MIN_VALUE) {
            name(name).append(value);
        }
        return this;
    }

    public MessageJson flag(final String name, final boolean value) {
        name(name).append(value);
        return this;
    }

    public MessageJson alphanumeric(final String name, final long value) {
        return value == Long.MIN_VALUE ? this : text(name, AlphanumericCodec.decode(value));
    }

    public MessageJson decimal(final String name, final long value) {
        return value == DECIMAL64_NULL ? this : text(name, Decimal64Utils.toString(value));
    }

    public MessageJson timestamp(final String name, final long value) {
        return value == Long.MIN_VALUE ? this : text(name, TIMESTAMP.format(Instant.ofEpochMilli(value)));
    }

    public MessageJson objects(final String name, final ObjectList<?> values) {
        if (values != null) {
            name(name).append('[');
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                out.append(values.get(i));
            }
            out.append(']');
        }
        return this;
    }

    @Override
    public String toString() {
        return out + "}";
    }

    private StringBuilder name(final String name) {
        if (out.length() > 1) {
            out.append(',');
        }
        quote(name);
        return out.append(':');
    }

    private void quote(final CharSequence value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
