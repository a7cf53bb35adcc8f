// Stand-in for the maker's TimeBase client connection: streams by key and cursors over them.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;

public interface DXTickDB extends AutoCloseable {

    /** Returns the stream, or null when there is none with this key. */
    DXTickStream getStream(String key);

    /** Returns the stream, creating an empty one when there is none with this key. */
    DXTickStream createStream(String key);

    /**
     * Opens a cursor over the streams' messages stamped at or after time, of the given stored types
     * and symbols (null: all).
     */
    InstrumentMessageSource select(long time, SelectionOptions options, String[] types, CharSequence[] symbols,
                                   DXTickStream[] streams);

    @Override
    void close();
}
