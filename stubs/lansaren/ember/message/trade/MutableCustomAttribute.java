// Stand-in for the maker's ember trade message MutableCustomAttribute.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableCustomAttribute implements CustomAttribute {

    private int key;
    private String value;

    @Override
    public int getKey() {
        return key;
    }

    public void setKey(final int key) {
        this.key = key;
    }

    @Override
    public CharSequence getValue() {
        return value;
    }

    public void setValue(final CharSequence value) {
        this.value = Objects.toString(value, null);
    }

    @Override
    public String toString() {
        return new MessageJson().number("key", key).text("value", value).toString();
    }
}
