// Stand-in for the maker's TimeBase TickLoader: appends messages to a stream.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public interface TickLoader extends AutoCloseable {

    void send(InstrumentMessage message);

    @Override
    void close();
}
