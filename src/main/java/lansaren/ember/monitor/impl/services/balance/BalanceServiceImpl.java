/*
 * Streams account balances read from a TimeBase stream to subscribers as lists of BalanceDto. When
 * the balancePublisher config section names an existing stream, the constructor builds a
 * WorkerRunner whose consumer thread feeds each BalanceMessage into a Container that keeps the
 * latest amount per account, exchange and currency. A task scheduled every five seconds sends
 * subscribers only the balances changed since the last send, while a new subscriber first receives
 * every known balance. All Container access is synchronized, so the consumer thread, the scheduler
 * and subscribing callers take turns on the shared map and reused lists.
 */
package lansaren.ember.monitor.impl.services.balance;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CachedFactory;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.StringUtil;
import lansaren.anvil.util.TypeConstants;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.ember.monitor.impl.models.dto.balance.BalanceDto;
import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.monitor.impl.providers.TimebaseProvider;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;
import lansaren.ember.util.ConfigUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.timebase.api.messages.balance.BalanceMessage;
import lansaren.util.collections.ElementsEnumeration;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Active only under the default Spring profile; FakeBalanceService takes its place under mockup.
 */
@Service
@Profile("default")
public class BalanceServiceImpl implements BalanceService {

    private static final String BALANCE_SETTINGS_KEY = "balancePublisher";

    private static final Log LOG = LogFactory.getLog(BalanceService.class);

    private final Container container = new Container();
    private final Consumer<BalanceMessage> handler = this::onUpdate;
    private final WorkerRunner runner;

    @Autowired
    public BalanceServiceImpl(ConfigProvider configProvider, TimebaseProvider provider) {
        Config config = configProvider.get();
        DXTickDB timebase = provider.get();
        // Stays null when the config has no balancePublisher section or the stream is missing;
        // isAvailable and subscribe both rely on that.
        this.runner = createRunner(config, timebase, handler);
    }

    @PostConstruct
    private void init() {
        OpenHelper.open(runner);
    }

    @PreDestroy
    private void destroy() {
        CloseHelper.close(runner);
    }

    @Override
    public boolean isAvailable() {
        return runner != null;
    }

    @Override
    public Subscription subscribe(Consumer<List<BalanceDto>> subscriber) {
        // Throws NullPointerException with this message when createRunner found no stream, so
        // callers should check isAvailable first.
        Objects.requireNonNull(runner, "Balance service is not available");
        Objects.requireNonNull(subscriber, "Subscriber is not specified");

        // The new subscriber receives the full snapshot inside this call, before it joins the list
        // that increments go to.
        container.addSubscriber(subscriber);
        // Unsubscribing removes the first equal entry only, so a subscriber registered twice needs
        // two removals.
        return () -> container.removeSubscriber(subscriber);
    }

    /**
     * Runs every 5,000 ms at a fixed rate, independent of the publish interval in the settings.
     */
    @Scheduled(fixedRate = 5_000)
    private void fireIncrement() {
        container.fireIncrement();
    }

    private void onUpdate(BalanceMessage message) {
        container.onUpdate(message);
    }

    /**
     * Returns null instead of throwing when balances are not configured or the stream is absent,
     * so the service starts but reports itself unavailable.
     */
    private static WorkerRunner createRunner(Config config, DXTickDB timebase, Consumer<BalanceMessage> handler) {
        WorkerRunner runner = null;

        if (config.hasPath(BALANCE_SETTINGS_KEY)) {
            BalanceSettings settings = ConfigUtil.createBean(config, BALANCE_SETTINGS_KEY, BalanceSettings.class);
            // The publish interval becomes how far back in time the consumer's cursor starts
            // reading.
            long interval = settings.getPublishInterval();

            String streamKey = settings.getStreamKey();
            DXTickStream stream = timebase.getStream(streamKey);

            if (stream == null) {
                LOG.warn("Can't find balance stream: %s in timebase: %s").with(streamKey).with(timebase);
            } else {
                TimebaseBalanceConsumer consumer = new TimebaseBalanceConsumer(timebase, Collections.singletonList(streamKey), handler, interval);
                ThreadFactory threadFactory = new NamedThreadFactory("Timebase Balance Consumer");
                // The consumer thread sleeps 64 ms (64,000,000 ns) when a poll finds no work.
                IdleStrategy idleStrategy = new SleepingIdleStrategy(TimeUnit.MILLISECONDS.toNanos(64));
                runner = new WorkerRunner(threadFactory, consumer, idleStrategy);
            }
        }

        return runner;
    }

    /**
     * Goes through Decimal64 so the amount is written as a decimal number by AsciiStringBuilder
     * rather than by Double.toString.
     */
    private static String formatDecimal64(double value) {
        long decimal = Decimal64Utils.fromDouble(value);
        return new AsciiStringBuilder().appendDecimal64(decimal).toString();
    }

    /**
     * Holds every balance seen and the subscriber list; its public methods are synchronized and
     * the private ones run only while that lock is held.
     */
    private static final class Container {

        private final ArrayList<Consumer<List<BalanceDto>>> subscribers = new ArrayList<>();
        private final ObjectToObjectHashMap<Balance, Balance> balances = new ObjectToObjectHashMap<>();
        /**
         * One enumeration over the map's values, reused across passes by calling reset before each
         * one.
         */
        private final ElementsEnumeration<Balance> balancesIterator = balances.elements();

        /**
         * Reusable lookup key, filled from each message so finding an existing balance needs no
         * new object.
         */
        private final Balance key = new Balance();
        private final CachedFactory<BalanceDto> snapshotDtos = new CachedFactory<>(BalanceDto::new);
        /**
         * Every subscriber gets this same list; it is cleared and refilled on the next increment
         * or snapshot, so a subscriber must finish with it inside accept.
         */
        private final List<BalanceDto> snapshot = new ArrayList<>();

        /**
         * Counts balances that became dirty since the last send; notifyIncrement only checks
         * whether it is above zero.
         */
        private int updates;

        public synchronized void onUpdate(BalanceMessage message) {
            update(message);
        }

        public synchronized void fireIncrement() {
            notifyIncrement();
        }

        public synchronized void addSubscriber(Consumer<List<BalanceDto>> subscriber) {
            notifySnapshot(subscriber);
            subscribers.add(subscriber);
        }

        public synchronized void removeSubscriber(Consumer<List<BalanceDto>> subscriber) {
            subscribers.remove(subscriber);
        }

        private void update(BalanceMessage message) {
            // The account is part of the key, so each account's balance at an exchange is its own
            // entry.
            CharSequence account = message.getAccount();
            long exchangeId = message.getExchangeId();
            CharSequence currency = message.getSymbol();
            double amount = message.getAmount();

            key.account = account;
            key.exchangeId = exchangeId;
            // The key borrows the message's account and currency without copying; it is only used
            // for the lookup and never stored.
            key.currency = currency;

            // A balance not seen before is created with its dirty flag set and counted at once.
            Balance balance = balances.get(key, null);
            if (balance == null) {
                balance = new Balance(account, exchangeId, currency, amount);
                balances.put(balance, balance);
                updates++;
            } else {
                // update returns true only on a balance's first change since the last send, so
                // several changes of one balance between sends count once.
                if (balance.update(amount)) {
                    updates++;
                }
            }
        }

        private void notifyIncrement() {
            // With no subscribers nothing is reset, so changes keep their dirty flags and go out
            // with the first increment after someone subscribes.
            if (updates > 0 && subscribers.size() > 0) {
                updates = 0;

                snapshot.clear();
                snapshotDtos.reuse();
                balancesIterator.reset();
                // Example: balances A, B and C where only B changed: B's flag is cleared and
                // subscribers get a one-element list holding B's DTO, while A and C are skipped.
                while (balancesIterator.hasMoreElements()) {
                    Balance balance = balancesIterator.nextElement();
                    if (balance.updated) {
                        balance.updated = false;
                        BalanceDto dto = snapshotDtos.create();
                        fillDto(balance, dto);
                        snapshot.add(dto);
                    }
                }

                int size = subscribers.size();
                for (int i = 0; i < size; i++) {
                    Consumer<List<BalanceDto>> subscriber = subscribers.get(i);
                    subscriber.accept(snapshot);
                }
            }
        }

        /**
         * Sends every balance whatever its dirty flag and clears no flags, so the next increment
         * can repeat entries this subscriber already got; only this subscriber receives the list.
         */
        private void notifySnapshot(Consumer<List<BalanceDto>> subscriber) {
            snapshot.clear();
            snapshotDtos.reuse();
            balancesIterator.reset();
            while (balancesIterator.hasMoreElements()) {
                Balance balance = balancesIterator.nextElement();
                BalanceDto dto = snapshotDtos.create();
                fillDto(balance, dto);
                snapshot.add(dto);
            }
            subscriber.accept(snapshot);
        }

        private static void fillDto(Balance balance, BalanceDto dto) {
            // The account is not copied into the DTO, so two accounts with the same exchange and
            // currency yield two entries with equal destination and currency; the destination is
            // the exchange id decoded from its alphanumeric long form.
            dto.setDestination(AlphanumericCodec.decode(balance.exchangeId));
            dto.setCurrency(StringUtil.toString(balance.currency));
            dto.setAmount(formatDecimal64(balance.amount));
        }
    }


    /**
     * Identity is account, exchange and currency; the amount is mutable state and takes no part in
     * equals or hashCode.
     */
    private static final class Balance {

        private CharSequence account;
        @Alphanumeric
        private long exchangeId;
        private CharSequence currency;

        private double amount = Double.NaN;

        /**
         * Starts true so a newly created balance goes out with the next increment.
         */
        private boolean updated = true;

        public Balance() {
        }

        public Balance(CharSequence account, @Alphanumeric long exchangeId, CharSequence currency, double amount) {
            this.account = StringUtil.toString(account);
            this.exchangeId = exchangeId;
            // Copies the account and currency because the message's CharSequences may be reused
            // after the callback returns.
            this.currency = StringUtil.toString(currency);
            this.amount = amount;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields that equals compares, so keys that are equal also
            // hash alike.
            return CharSequenceUtil.hashCode(account) + Long.hashCode(exchangeId) + CharSequenceUtil.hashCode(currency);
        }

        @Override
        public boolean equals(Object obj) {
            Balance that = (Balance) obj;
            return obj != null && CharSequenceUtil.equals(account, that.account) && exchangeId == that.exchangeId && CharSequenceUtil.equals(currency, that.currency);
        }

        /**
         * Compares with TypeConstants.isEqual; an unchanged amount leaves the flag as it was.
         * Example: with the flag false, amount 10 then 12 returns true, and a further 15 before
         * the next send returns false because the flag was already true.
         */
        public boolean update(double amount) {
            boolean before = updated;
            if (!TypeConstants.isEqual(this.amount, amount)) {
                this.amount = amount;
                updated = true;
            }
            return before != updated;
        }
    }
}
