// Stand-in for the maker's ember trade message CustomAttribute.
package lansaren.ember.message.trade;

public interface CustomAttribute {

    int getKey();

    CharSequence getValue();
}
