// Stand-in for the maker's anvil Ref: a settable holder, e.g. to get a value out of a lambda.
package lansaren.anvil.util;

public final class Ref<T> {

    private T value;

    public void set(final T value) {
        this.value = value;
    }

    public T getNonNull() {
        if (value == null) {
            throw new IllegalStateException("Ref value is not set");
        }
        return value;
    }
}
