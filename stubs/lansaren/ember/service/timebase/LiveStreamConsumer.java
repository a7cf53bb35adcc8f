// Stand-in for the maker's ember LiveStreamConsumer: a worker that opens a live cursor, hands each
// message on, and after a failure closes the cursor and opens it again after the reconnect delay.
package lansaren.ember.service.timebase;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.delay.Delay;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;

public abstract class LiveStreamConsumer extends AbstractWorker {

    private static final Log LOG = LogFactory.getLog(LiveStreamConsumer.class);
    private static final int MESSAGE_LIMIT = 256;

    private final DXTickDB timebase;
    private final EpochClock clock;
    private final Delay reconnectDelay;
    private InstrumentMessageSource cursor;
    private long reopenTime = Long.MIN_VALUE;

    protected LiveStreamConsumer(final DXTickDB timebase, final EpochClock clock, final Delay reconnectDelay) {
        this.timebase = timebase;
        this.clock = clock;
        this.reconnectDelay = reconnectDelay;
    }

    protected abstract void onMessage(InstrumentMessage message);

    protected abstract InstrumentMessageSource openCursor(DXTickDB timebase);

    @Override
    public int doWork() {
        int work = 0;
        try {
            if (cursor == null) {
                if (clock.time() < reopenTime) {
                    return 0;
                }
                cursor = openCursor(timebase);
                work++;
            }
            while (work < MESSAGE_LIMIT && cursor.next()) {
                onMessage(cursor.getMessage());
                reconnectDelay.reset();
                work++;
            }
        } catch (final RuntimeException e) {
            final long delay = reconnectDelay.nextDelay();
            LOG.warn("Live stream consumer failed, reopening in %s ms: %s").with(delay).with(e);
            closeCursor();
            reopenTime = clock.time() + delay;
        }
        return work;
    }

    @Override
    public void onClose() {
        closeCursor();
    }

    private void closeCursor() {
        try {
            CloseHelper.close(cursor);
        } catch (final RuntimeException e) {
            LOG.warn("Can't close a cursor: %s").with(e);
        }
        cursor = null;
    }
}
