// Stand-in for the maker's anvil AsciiStringBuilder: a reusable mutable text that is a CharSequence.
package lansaren.anvil.util;

import com.epam.deltix.dfp.Decimal64Utils;

public class AsciiStringBuilder implements CharSequence {

    private final StringBuilder text;

    public AsciiStringBuilder() {
        this(16);
    }

    public AsciiStringBuilder(final int capacity) {
        text = new StringBuilder(capacity);
    }

    public AsciiStringBuilder clear() {
        text.setLength(0);
        return this;
    }

    /**
     * Appending null leaves the text as it is.
     */
    public AsciiStringBuilder append(final CharSequence value) {
        if (value != null) {
            text.append(value);
        }
        return this;
    }

    public AsciiStringBuilder append(final char value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder append(final long value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder append(final double value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder append(final Object value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder appendTimestamp(final long epochMillis) {
        text.append(JsonUtil.timestamp(epochMillis));
        return this;
    }

    public AsciiStringBuilder appendDecimal64(final long decimal) {
        text.append(Decimal64Utils.toString(decimal));
        return this;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(final int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
