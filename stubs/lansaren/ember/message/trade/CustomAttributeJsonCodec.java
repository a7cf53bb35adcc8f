// Stand-in for the maker's CustomAttributeJsonCodec: one entry of a message's attributes.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJsonCodec;

public final class CustomAttributeJsonCodec extends MessageJsonCodec<CustomAttribute, MutableCustomAttribute> {

    public static final CustomAttributeJsonCodec INSTANCE = new CustomAttributeJsonCodec();

    private CustomAttributeJsonCodec() {
        super("CustomAttribute", MutableCustomAttribute::new);
        field("key", (p, m) -> m.setKey(parseIntValue(p)));
        field("value", (p, m) -> m.setValue(parseTextValue(p)));
    }
}
