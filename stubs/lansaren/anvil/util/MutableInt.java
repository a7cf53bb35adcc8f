// Stand-in for the maker's anvil MutableInt: a mutable int holder.
package lansaren.anvil.util;

public final class MutableInt {

    private int value;

    public MutableInt(final int value) {
        this.value = value;
    }

    public int increment() {
        return ++value;
    }
}
