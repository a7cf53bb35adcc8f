// Stand-in for the maker's anvil JsonUtil: JSON text for timestamps and quoted strings.
package lansaren.anvil.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import lansaren.gflog.AppendableEntry;

public final class JsonUtil {

    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private JsonUtil() {
    }

    public static String timestamp(final long epochMillis) {
        return TIMESTAMP.format(Instant.ofEpochMilli(epochMillis));
    }

    public static void appendTimestamp(final long epochMillis, final AppendableEntry entry) {
        entry.append('"').append(timestamp(epochMillis)).append('"');
    }

    public static void appendQuotedText(final CharSequence text, final AppendableEntry entry) {
        if (text == null) {
            entry.append("null");
            return;
        }
        entry.append('"');
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '"':
                    entry.append("\\\"");
                    break;
                case '\\':
                    entry.append("\\\\");
                    break;
                case '\n':
                    entry.append("\\n");
                    break;
                case '\r':
                    entry.append("\\r");
                    break;
                case '\t':
                    entry.append("\\t");
                    break;
                case '\b':
                    entry.append("\\b");
                    break;
                case '\f':
                    entry.append("\\f");
                    break;
                default:
                    if (c < 0x20) {
                        entry.append(String.format("\\u%04x", (int) c));
                    } else {
                        entry.append(c);
                    }
            }
        }
        entry.append('"');
    }
}
