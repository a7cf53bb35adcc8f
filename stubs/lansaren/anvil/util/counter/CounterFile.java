// Stand-in helper for the maker's anvil counters file, shared by CounterReader and CounterWriter.
// Format (little-endian, fixed size, memory-mapped by writer and readers alike):
//   header, 16 bytes: int magic 0x434E5452 ("CNTR") @0, int version 1 @4, int capacity @8, int count @12
//   record i (0 <= i < capacity) at 16 + i * 128: int id (== i) @0, int label length in bytes @4,
//   long value @8 (8-byte aligned, read and written with volatile semantics), UTF-8 label @16, 112 bytes zero padded.
// A writer fills a record before it publishes it by raising count (volatile), and writes magic last when it
// creates the file; values may then be updated at any time and readers in any process see them.
package lansaren.anvil.util.counter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class CounterFile {

    static final int MAGIC = 0x434E5452;
    static final int VERSION = 1;
    static final int MAGIC_OFFSET = 0;
    static final int VERSION_OFFSET = 4;
    static final int CAPACITY_OFFSET = 8;
    static final int COUNT_OFFSET = 12;
    static final int HEADER_SIZE = 16;
    static final int RECORD_SIZE = 128;
    static final int ID_OFFSET = 0;
    static final int LABEL_LENGTH_OFFSET = 4;
    static final int VALUE_OFFSET = 8;
    static final int LABEL_OFFSET = 16;
    static final int MAX_LABEL_BYTES = RECORD_SIZE - LABEL_OFFSET;

    static final VarHandle INT = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    static final VarHandle LONG = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    private CounterFile() {
    }

    static int recordOffset(final int index) {
        return HEADER_SIZE + index * RECORD_SIZE;
    }

    static int fileSize(final int capacity) {
        return HEADER_SIZE + capacity * RECORD_SIZE;
    }

    static MappedByteBuffer map(final Path file, final boolean writable, final long size) {
        final StandardOpenOption[] options = writable
                ? new StandardOpenOption[] {StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW}
                : new StandardOpenOption[] {StandardOpenOption.READ};
        try (FileChannel channel = FileChannel.open(file, options)) {
            final long length = writable ? size : channel.size();
            final MappedByteBuffer buffer = channel.map(
                    writable ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY, 0, length);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            return buffer;
        } catch (final IOException e) {
            throw new UncheckedIOException("Can't map counters file " + file, e);
        }
    }

    static final class Counter implements ReadableCounter {

        private final ByteBuffer buffer;
        private final int offset;

        Counter(final ByteBuffer buffer, final int index) {
            this.buffer = buffer;
            this.offset = recordOffset(index) + VALUE_OFFSET;
        }

        @Override
        public long getVolatile() {
            return (long) LONG.getVolatile(buffer, offset);
        }

        @Override
        public long getWeak() {
            return (long) LONG.get(buffer, offset);
        }

        void set(final long value) {
            LONG.setVolatile(buffer, offset, value);
        }

        long add(final long delta) {
            return (long) LONG.getAndAdd(buffer, offset, delta) + delta;
        }
    }
}
