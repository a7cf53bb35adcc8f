// Stand-in for the maker's TimeBase cursor.
package lansaren.qsrv.hf.tickdb.pub.query;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public interface InstrumentMessageSource extends AutoCloseable {

    /**
     * Moves to the next message and returns true, or returns false when there is none yet: a live
     * cursor may have more later, any other is at its end.
     */
    boolean next();

    InstrumentMessage getMessage();

    @Override
    void close();
}
