// Stand-in for the maker's anvil counters writer: creates the memory-mapped counters file read by
// CounterReader (format documented in CounterFile) and allocates counters in it.
package lansaren.anvil.util.counter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CounterWriter implements AutoCloseable {

    private final ByteBuffer buffer;
    private final int capacity;
    private int count;

    public CounterWriter(final String file, final int capacity) {
        final Path path = Paths.get(file).toAbsolutePath();
        try {
            Files.createDirectories(path.getParent());
            Files.deleteIfExists(path);
        } catch (final IOException e) {
            throw new UncheckedIOException("Can't create counters file " + file, e);
        }
        this.capacity = capacity;
        this.buffer = CounterFile.map(path, true, CounterFile.fileSize(capacity));
        CounterFile.INT.set(buffer, CounterFile.VERSION_OFFSET, CounterFile.VERSION);
        CounterFile.INT.set(buffer, CounterFile.CAPACITY_OFFSET, capacity);
        CounterFile.INT.setVolatile(buffer, CounterFile.COUNT_OFFSET, 0);
        CounterFile.INT.setVolatile(buffer, CounterFile.MAGIC_OFFSET, CounterFile.MAGIC);
    }

    public synchronized Counter allocate(final String label) {
        final byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > CounterFile.MAX_LABEL_BYTES) {
            throw new IllegalArgumentException("Counter label is longer than " + CounterFile.MAX_LABEL_BYTES + " bytes: " + label);
        }
        if (count == capacity) {
            throw new IllegalStateException("Counters file is full (" + capacity + " counters)");
        }
        final int id = count;
        final int offset = CounterFile.recordOffset(id);
        CounterFile.INT.set(buffer, offset + CounterFile.ID_OFFSET, id);
        CounterFile.INT.set(buffer, offset + CounterFile.LABEL_LENGTH_OFFSET, bytes.length);
        buffer.put(offset + CounterFile.LABEL_OFFSET, bytes);
        final Counter counter = new Counter(buffer, id);
        counter.set(0);
        CounterFile.INT.setVolatile(buffer, CounterFile.COUNT_OFFSET, ++count);
        return counter;
    }

    @Override
    public void close() {
    }

    public static final class Counter implements ReadableCounter {

        private final CounterFile.Counter slot;

        Counter(final ByteBuffer buffer, final int id) {
            slot = new CounterFile.Counter(buffer, id);
        }

        public void set(final long value) {
            slot.set(value);
        }

        public long increment() {
            return slot.add(1);
        }

        @Override
        public long getVolatile() {
            return slot.getVolatile();
        }

        @Override
        public long getWeak() {
            return slot.getWeak();
        }
    }
}
