// Stand-in for the maker's ember TimebaseMarketSupplier: a live cursor over market data streams from
// the time it opens, for some symbols (null: all); poll hands on the new messages. A cursor that
// fails, or streams not there yet, are tried again after the reconnect delay.
package lansaren.ember.service.algorithm.impl;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.delay.Delay;
import lansaren.ember.service.MarketMessageHandler;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.service.timebase.TimebaseUtil;
import lansaren.ember.util.ErrorThrottler;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;

import java.util.List;

public class TimebaseMarketSupplier implements MarketSupplier {

    private final DXTickDB timebase;
    private final List<String> streams;
    private final CharSequence[] symbols;
    private final SelectionOptions options = new SelectionOptions(false, true);
    private final EpochClock clock;
    private final Delay reconnectDelay;
    private final ErrorThrottler errorThrottler;
    private long openTime;
    private InstrumentMessageSource cursor;
    private long reopenTime = Long.MIN_VALUE;

    /** The fourth and fifth arguments are the engine's own options; the monitor passes null and false. */
    public TimebaseMarketSupplier(final DXTickDB timebase, final List<String> streams, final List<String> symbols,
                                  final Object fourth, final boolean flag, final TypeLoader typeLoader, final EpochClock clock,
                                  final Delay reconnectDelay, final ErrorThrottler errorThrottler) {
        this.timebase = timebase;
        this.streams = streams;
        this.symbols = symbols == null ? null : symbols.toArray(new CharSequence[0]);
        this.options.typeLoader = typeLoader;
        this.clock = clock;
        this.reconnectDelay = reconnectDelay;
        this.errorThrottler = errorThrottler;
    }

    @Override
    public void open() {
        openTime = clock.time();
    }

    @Override
    public void close() {
        closeCursor();
    }

    @Override
    public int poll(final MarketMessageHandler handler, final int limit) {
        int count = 0;
        try {
            if (cursor == null) {
                if (clock.time() < reopenTime) {
                    return 0;
                }
                cursor = timebase.select(openTime, options, null, symbols, TimebaseUtil.getStreams(timebase, streams));
            }
            while (count < limit && cursor.next()) {
                handler.onMarketMessage(cursor.getMessage());
                reconnectDelay.reset();
                count++;
            }
        } catch (final RuntimeException e) {
            errorThrottler.onError(clock.time(), "Market data cursor failed", e);
            closeCursor();
            reopenTime = clock.time() + reconnectDelay.nextDelay();
        }
        return count;
    }

    private void closeCursor() {
        CloseHelper.close(cursor);
        cursor = null;
    }
}
