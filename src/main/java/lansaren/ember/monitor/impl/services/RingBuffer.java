/*
 * Fixed-size circular buffer over an array the caller supplies. add writes to the slot after the
 * current position and wraps to index 0 past the end. getNext exposes the element that slot holds,
 * so a caller can reuse it. pos starts at -1, which means the buffer is empty.
 */
package lansaren.ember.monitor.impl.services;

import java.util.function.Predicate;

public class RingBuffer<T> {
    private final T[] buffer;
    private int pos = -1; // Current position in the buffer

    public RingBuffer(T[] buffer) {
        this.buffer = buffer;
    }

    public void add(T element) {
        pos = incrementPosition(pos);
        buffer[pos] = element;
    }

    public T getNext() {
        // Returns the slot that add will write next; it is null until the buffer has wrapped once.
        return buffer[incrementPosition(pos)];
    }

    // Visits elements from newest to oldest until the predicate returns true.
    public boolean iterate(Predicate<T> visitor) {
        int position = pos;
        if (position < 0)
            return false;

        do {
            T e = buffer[position];
            if (e == null) // Not filled
                return false;
            if (visitor.test(e))
                return true;

            // Example with length 3 and pos 0: the walk visits 0, then 2, then 1, and stops before
            // it returns to 0.
            if (--position < 0) // Wrap
                position = buffer.length - 1;
        } while (position != pos);

        return false;
    }

    private int incrementPosition(int position) {
        if (position + 1 >= buffer.length)
            return 0;
        return position + 1;
    }
}
