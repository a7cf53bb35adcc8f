// Stand-in for the maker's TimeBase server: each stream is a file <key>.jsonl in one folder, one
// message a line (see MessageLines). Loaders append lines; cursors read them, and live cursors keep
// reading lines appended later, by this process, another one or by hand.
package lansaren.qsrv.hf.tickdb.file;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class FileTickDB implements DXTickDB {

    private static final Log LOG = LogFactory.getLog(FileTickDB.class);
    private static final String SUFFIX = ".jsonl";

    private final Path folder;

    public FileTickDB(final Path folder) {
        this.folder = folder;
        try {
            Files.createDirectories(folder);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public DXTickStream getStream(final String key) {
        final Path file = folder.resolve(key + SUFFIX);
        return Files.isRegularFile(file) ? new Stream(file) : null;
    }

    @Override
    public DXTickStream createStream(final String key) {
        final Path file = folder.resolve(key + SUFFIX);
        try {
            Files.write(file, new byte[0], StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Stream(file);
    }

    @Override
    public InstrumentMessageSource select(final long time, final SelectionOptions options, final String[] types,
                                          final CharSequence[] symbols, final DXTickStream[] streams) {
        return new Cursor(time, options, types, symbols, streams);
    }

    /**
     * This stub's close does nothing, so streams, loaders and cursors made from it keep working
     * after it; closing the real database ends its connection.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return folder.toString();
    }

    private static final class Stream implements DXTickStream {

        private final Path file;

        Stream(final Path file) {
            this.file = file;
        }

        @Override
        public TickLoader createLoader() {
            try {
                return new Loader(new FileOutputStream(file.toFile(), true));
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static final class Loader implements TickLoader {

        private final FileOutputStream out;

        Loader(final FileOutputStream out) {
            this.out = out;
        }

        @Override
        public void send(final InstrumentMessage message) {
            if (message.getTimeStampMs() == InstrumentMessage.TIMESTAMP_UNKNOWN) {
                message.setTimeStampMs(System.currentTimeMillis());
            }
            try {
                // One write per line: the file is opened for appending, so lines of several
                // writers do not interleave.
                out.write((MessageLines.write(message) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            try {
                out.close();
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static final class Cursor implements InstrumentMessageSource {

        private final long time;
        private final SelectionOptions options;
        private final Set<String> types;
        private final Set<String> symbols;
        private final Tail[] tails;
        private InstrumentMessage message;

        Cursor(final long time, final SelectionOptions options, final String[] types, final CharSequence[] symbols,
               final DXTickStream[] streams) {
            this.time = time;
            this.options = options;
            this.types = types == null ? null : new HashSet<>(Arrays.asList(types));
            this.symbols = symbols == null ? null : new HashSet<>();
            if (symbols != null) {
                for (final CharSequence symbol : symbols) {
                    this.symbols.add(symbol.toString());
                }
            }
            this.tails = new Tail[streams.length];
            for (int i = 0; i < streams.length; i++) {
                tails[i] = new Tail(((Stream) streams[i]).file);
            }
        }

        @Override
        public boolean next() {
            // Each call tries the streams in array order and returns the first readable line it
            // finds, so every waiting message of an earlier stream comes before any of a later
            // one, whatever their times, unlike the real server, whose cursors merge the selected
            // streams in time order.
            for (final Tail tail : tails) {
                String line;
                while ((line = tail.nextLine()) != null) {
                    final InstrumentMessage read = read(line, tail.file);
                    if (read != null) {
                        message = read;
                        return true;
                    }
                }
            }
            return false;
        }

        private InstrumentMessage read(final String line, final Path file) {
            final String type = MessageLines.type(line);
            if (type == null) {
                LOG.warn("Skipped a line of %s that is not a message: %s").with(file).with(line);
                return null;
            }
            if (types != null && !types.contains(type)) {
                return null;
            }
            final InstrumentMessage read;
            try {
                read = MessageLines.read(line, type, options.typeLoader);
            } catch (final RuntimeException e) {
                LOG.warn("Skipped a message of %s that can't be read: %s (%s)").with(file).with(line).with(e.getMessage());
                return null;
            }
            if (read == null) {
                return null;
            }
            // A message written by hand without a time counts as written when read.
            if (read.getTimeStampMs() == InstrumentMessage.TIMESTAMP_UNKNOWN) {
                read.setTimeStampMs(System.currentTimeMillis());
            }
            if (read.getTimeStampMs() < time
                    || symbols != null && (read.getSymbol() == null || !symbols.contains(read.getSymbol().toString()))) {
                return null;
            }
            return read;
        }

        @Override
        public InstrumentMessage getMessage() {
            return message;
        }

        @Override
        public void close() {
            for (final Tail tail : tails) {
                tail.close();
            }
        }

        private final class Tail {

            private final Path file;
            private final ArrayDeque<String> lines = new ArrayDeque<>();
            private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
            private FileChannel channel;
            private long position;
            private boolean ended;

            Tail(final Path file) {
                this.file = file;
            }

            String nextLine() {
                if (lines.isEmpty() && !ended) {
                    readMore();
                }
                return lines.poll();
            }

            private void readMore() {
                try {
                    if (channel == null) {
                        channel = FileChannel.open(file, StandardOpenOption.READ);
                    }
                    final long size = channel.size();
                    if (size <= position) {
                        ended = !options.live;
                        return;
                    }
                    final ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(size - position, 1 << 20));
                    final int count = channel.read(buffer, position);
                    position += count;
                    final byte[] bytes = buffer.array();
                    int start = 0;
                    for (int i = 0; i < count; i++) {
                        if (bytes[i] == '\n') {
                            partial.write(bytes, start, i - start);
                            final String line = partial.toString(StandardCharsets.UTF_8).trim();
                            partial.reset();
                            if (!line.isEmpty()) {
                                lines.add(line);
                            }
                            start = i + 1;
                        }
                    }
                    // A line not yet ended with a newline waits for the rest.
                    partial.write(bytes, start, count - start);
                } catch (final IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            void close() {
                try {
                    if (channel != null) {
                        channel.close();
                    }
                } catch (final IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }
}
