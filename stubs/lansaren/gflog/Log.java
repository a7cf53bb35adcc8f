// Stand-in for the maker's gflog Log: entries built with append(..).commit(), or "%s" templates filled by with(..).
package lansaren.gflog;

import org.slf4j.Logger;

public final class Log {

    private final Logger logger;

    Log(final Logger logger) {
        this.logger = logger;
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public Entry trace() {
        return new Entry(logger::trace);
    }

    public Entry debug() {
        return new Entry(logger::debug);
    }

    public Entry info() {
        return new Entry(logger::info);
    }

    public Entry warn() {
        return new Entry(logger::warn);
    }

    public Entry error() {
        return new Entry(logger::error);
    }

    public Template debug(final String template) {
        return new Template(logger::debug, template);
    }

    public Template info(final String template) {
        return new Template(logger::info, template);
    }

    public Template warn(final String template) {
        return new Template(logger::warn, template);
    }

    public static final class Entry {

        private final java.util.function.Consumer<String> sink;
        private final StringBuilder text = new StringBuilder();

        Entry(final java.util.function.Consumer<String> sink) {
            this.sink = sink;
        }

        public Entry append(final CharSequence value) {
            text.append(value);
            return this;
        }

        public Entry append(final long value) {
            text.append(value);
            return this;
        }

        public Entry append(final Object value) {
            text.append(value instanceof Throwable ? stackTrace((Throwable) value) : String.valueOf(value));
            return this;
        }

        public void commit() {
            sink.accept(text.toString());
        }
    }

    public static final class Template {

        private final java.util.function.Consumer<String> sink;
        private final String[] parts;
        private final StringBuilder text = new StringBuilder();
        private int filled;

        Template(final java.util.function.Consumer<String> sink, final String template) {
            this.sink = sink;
            this.parts = template.split("%s", -1);
            text.append(parts[0]);
            if (parts.length == 1) {
                sink.accept(text.toString());
            }
        }

        public Template with(final Object value) {
            if (filled < parts.length - 1) {
                text.append(value instanceof Throwable ? stackTrace((Throwable) value) : String.valueOf(value));
                text.append(parts[++filled]);
                if (filled == parts.length - 1) {
                    sink.accept(text.toString());
                }
            }
            return this;
        }
    }

    private static String stackTrace(final Throwable error) {
        final java.io.StringWriter out = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }
}
