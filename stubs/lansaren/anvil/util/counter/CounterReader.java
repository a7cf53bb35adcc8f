// Stand-in for the maker's anvil CounterReader: reads the memory-mapped counters file written by a
// CounterWriter (format documented in CounterFile: 16-byte header {magic, version, capacity, count}, then
// 128-byte records {int id, int label length, long value, 112-byte UTF-8 label}).
package lansaren.anvil.util.counter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CounterReader implements AutoCloseable {

    private final ByteBuffer buffer;
    private final int capacity;

    public CounterReader(final String file) {
        final Path path = Paths.get(file);
        buffer = CounterFile.map(path, false, 0);
        if (buffer.capacity() < CounterFile.HEADER_SIZE
                || (int) CounterFile.INT.getVolatile(buffer, CounterFile.MAGIC_OFFSET) != CounterFile.MAGIC) {
            throw new IllegalStateException("Not a counters file: " + file);
        }
        final int version = (int) CounterFile.INT.get(buffer, CounterFile.VERSION_OFFSET);
        if (version != CounterFile.VERSION) {
            throw new IllegalStateException("Unsupported counters file version " + version + ": " + file);
        }
        capacity = Math.min((int) CounterFile.INT.get(buffer, CounterFile.CAPACITY_OFFSET),
                (buffer.capacity() - CounterFile.HEADER_SIZE) / CounterFile.RECORD_SIZE);
    }

    public void forEach(final Visitor visitor) {
        final int count = count();
        for (int i = 0; i < count; i++) {
            final int offset = CounterFile.recordOffset(i);
            final int id = (int) CounterFile.INT.get(buffer, offset + CounterFile.ID_OFFSET);
            final int length = Math.min((int) CounterFile.INT.get(buffer, offset + CounterFile.LABEL_LENGTH_OFFSET),
                    CounterFile.MAX_LABEL_BYTES);
            final byte[] label = new byte[Math.max(0, length)];
            buffer.get(offset + CounterFile.LABEL_OFFSET, label);
            visitor.accept(id, new String(label, StandardCharsets.UTF_8));
        }
    }

    public ReadableCounter newCounter(final int counterId) {
        if (counterId < 0 || counterId >= count()) {
            throw new IllegalArgumentException("Unknown counter id: " + counterId);
        }
        return new CounterFile.Counter(buffer, counterId);
    }

    @Override
    public void close() {
    }

    private int count() {
        return Math.min((int) CounterFile.INT.getVolatile(buffer, CounterFile.COUNT_OFFSET), capacity);
    }

    @FunctionalInterface
    public interface Visitor {

        void accept(int counterId, String label);
    }
}
