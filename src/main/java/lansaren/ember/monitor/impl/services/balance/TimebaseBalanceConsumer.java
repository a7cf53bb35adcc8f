/*
 * Reads balance messages from TimeBase streams and forwards each one to a handler.
 * LiveStreamConsumer drives the cursor that openCursor opens and passes messages to onMessage,
 * which keeps only BalanceMessage instances, so the handler runs on the consumer's thread.
 */
package lansaren.ember.monitor.impl.services.balance;

import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.delay.LinearDelay;
import lansaren.ember.service.timebase.LiveStreamConsumer;
import lansaren.ember.service.timebase.TimebaseUtil;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;
import lansaren.timebase.api.messages.balance.BalanceMessage;

import java.util.List;
import java.util.function.Consumer;

public class TimebaseBalanceConsumer extends LiveStreamConsumer {

    private static final String MESSAGE_CLASS = "lansaren.samples.uhf.balance.BalanceMessage";

    private final List<String> streams;
    private final Consumer<BalanceMessage> handler;
    @Duration
    private final long interval;

    public TimebaseBalanceConsumer(DXTickDB timebase, List<String> streams, Consumer<BalanceMessage> handler, @Duration long interval) {
        super(timebase, SystemEpochClock.INSTANCE, new LinearDelay(5000, 60_000, 5000));
        this.streams = streams;
        this.handler = handler;
        this.interval = interval;
    }

    @Override
    protected void onMessage(InstrumentMessage message) {
        // Messages of any other type are dropped without notice.
        if (message instanceof BalanceMessage) {
            BalanceMessage balanceMessage = (BalanceMessage) message;
            handler.accept(balanceMessage);
        }
    }

    @Override
    protected InstrumentMessageSource openCursor(DXTickDB timebase) {
        SelectionOptions options = new SelectionOptions(false, true);
        options.allowLateOutOfOrder = true;
        // Every descriptor is decoded as BalanceMessage, whatever type it describes.
        options.typeLoader = descriptor -> BalanceMessage.class;
        // Starts interval before the current time, so each time the cursor is opened the balances
        // of that recent window are read again; selection is limited to MESSAGE_CLASS messages on
        // the given streams.
        return timebase.select(
                SystemEpochClock.INSTANCE.time() - interval,
                options,
                new String[]{MESSAGE_CLASS},
                (CharSequence[]) null,
                TimebaseUtil.getStreams(timebase, streams)
        );
    }
}
