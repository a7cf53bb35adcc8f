/*
 * Produces random order-book and working-order data for the mockup profile and pushes it to
 * subscribed sessions through Spring's messaging template. Order-book subscribers are registered
 * per symbol, and working-order subscribers in one shared list. Two scheduled tasks walk these
 * registries under the same locks that subscribe and unsubscribe take. Each order-book push is one
 * full-refresh snapshot with a single buy level and a single sell level near a fixed mid price.
 * Trading statuses start as RESUMED for each listed symbol and are changed in place.
 */
package lansaren.ember.monitor.impl.services.orderbook;

import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.cwui.dto.L2Action;
import lansaren.cwui.dto.L2EntryDto;
import lansaren.cwui.dto.L2PackageDto;
import lansaren.cwui.dto.L2PackageType;
import lansaren.cwui.dto.Side;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.TradingStatus;
import lansaren.ember.monitor.impl.models.dto.orderbook.SymbolTradingStatusDto;

import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakeOrderBookService implements OrderBookService {

    /**
     * Milliseconds between the end of one scheduled run and the start of the next; both scheduled
     * tasks use it.
     */
    private static final long UPDATE_PERIOD = 2000;

    private List<String> symbols = Arrays.asList("BTCUSD", "ETHUSD", "LTCBTC", "BCHUSD", "ETHBTC", "EURUSD");
    private List<String> algorithms = Arrays.asList("NOR");

    /**
     * Filled in the constructor with one entry per symbol, in the same order. updateTradingStatus
     * mutates these entries, and getTradingStatus returns this list itself.
     */
    private List<SymbolTradingStatusDto> tradingStatuses = new ArrayList<>(symbols.size());
    /**
     * Keyed by symbol. A key is removed when its last subscriber leaves, so sendOrderBooks
     * generates books only for symbols that have at least one subscriber.
     */
    private final Map<String, List<OrderBookSubscriber>> orderBookSubscribers = new HashMap<>();
    private final List<WorkingOrdersSubscriber> workingOrdersSubscribers = new ArrayList<>();
    private final SimpMessagingTemplate eventSender;
    /**
     * Incremented once for each generated book, across all symbols, so the numbers are not per
     * symbol.
     */
    private long sequenceNumber = 1;
    private Random rand = new Random();


    @Autowired
    public FakeOrderBookService(SimpMessagingTemplate eventSender) {
        this.eventSender = eventSender;
        for (String symbol : symbols) {
            tradingStatuses.add(new SymbolTradingStatusDto(symbol, TradingStatus.RESUMED));
        }
    }

    @Override
    public void subscribe(OrderBookSubscriber subscriber) {
        synchronized (orderBookSubscribers) {
            // Creates the symbol's list on its first subscription. A subscriber added twice is
            // kept twice, and each unsubscribe removes one occurrence.
            orderBookSubscribers.computeIfAbsent(subscriber.getSymbol(), s -> new ArrayList<>()).add(subscriber);
        }
    }

    @Override
    public void unsubscribe(OrderBookSubscriber subscriber) {
        synchronized (orderBookSubscribers) {
            List<OrderBookSubscriber> subscribers = orderBookSubscribers.get(subscriber.getSymbol());
            if (subscribers != null) {
                subscribers.remove(subscriber);
                // Dropping the emptied list stops sendOrderBooks from building books for a symbol
                // that has no receivers.
                if (subscribers.isEmpty()) {
                    orderBookSubscribers.remove(subscriber.getSymbol());
                }
            }
        }
    }

    @Override
    public void subscribe(WorkingOrdersSubscriber subscriber) {
        synchronized (workingOrdersSubscribers) {
            workingOrdersSubscribers.add(subscriber);
        }
    }

    @Override
    public void unsubscribe(WorkingOrdersSubscriber subscriber) {
        synchronized (workingOrdersSubscribers) {
            workingOrdersSubscribers.remove(subscriber);
        }
    }

    @Scheduled(fixedDelay = UPDATE_PERIOD)
    public void sendOrderBooks() {
        // Holds the lock that subscribe and unsubscribe take for the whole pass.
        synchronized (orderBookSubscribers) {
            for (Map.Entry<String, List<OrderBookSubscriber>> entry : orderBookSubscribers.entrySet()) {
                String symbol = entry.getKey();
                // One book is built per symbol with a mid price of 40000, and the same list object
                // goes to every subscriber of that symbol.
                List<L2PackageDto> orderBook = generateOrderBook(symbol, 40000);
                for (OrderBookSubscriber subscriber : entry.getValue()) {
                    eventSender.convertAndSendToUser(subscriber.getSessionId(), subscriber.getDestination(), orderBook, subscriber.getHeaders());
                }
            }
        }
    }

    @Scheduled(fixedDelay = UPDATE_PERIOD)
    public void sendWorkingOrders() {
        // skip sending if nothing has been subscribed
        if (!workingOrdersSubscribers.isEmpty()) {
            // Each symbol gets a fresh random count from 0 to 9 on every run, and all subscribers
            // receive the same list.
            List<OrderTypeCounterDto> counters = new ArrayList<>();
            for (String symbol : symbols) {
                counters.add(new OrderTypeCounterDto(symbol, rand.nextInt(10)));
            }
            synchronized (workingOrdersSubscribers) {
                for (WorkingOrdersSubscriber subscriber : workingOrdersSubscribers) {
                    eventSender.convertAndSendToUser(subscriber.getSessionId(), subscriber.getDestination(), counters, subscriber.getHeaders());
                }
            }
        }
    }

    private L2EntryDto makeEntry(Side side, long quantity, long price) {
        final L2EntryDto entry = new L2EntryDto();
        entry.setSide(side);
        entry.setPriceAsLong(price);
        entry.setQuantityAsLong(quantity);
        // The order count is always 2, and each entry is an INSERT stamped with the current epoch
        // time.
        entry.setNumberOfOrders(2);
        entry.setAction(L2Action.INSERT);
        entry.setTimestamp(SystemEpochClock.INSTANCE.time());
        return entry;
    }

    private List<L2PackageDto> generateOrderBook(String symbol, long midPrice) {
        List<L2EntryDto> entries = new ArrayList<>();
        // The ask is midPrice plus 0–9 and the bid is midPrice minus 0–9, each with a quantity of
        // 5–14. With 40000, the ask falls in 40000–40009 and the bid in 39991–40000, so the two
        // can both sit at 40000.
        entries.add(makeEntry(Side.SELL, 5 + rand.nextInt(10), midPrice + rand.nextInt(10)));
        entries.add(makeEntry(Side.BUY, 5 + rand.nextInt(10), midPrice - rand.nextInt(10)));

        final L2PackageDto orderBook = new L2PackageDto();
        orderBook.setSecurityId(symbol);
        orderBook.setType(L2PackageType.SNAPSHOT_FULL_REFRESH);
        orderBook.setTimestamp(SystemEpochClock.INSTANCE.time());
        orderBook.setSequenceNumber(sequenceNumber++);
        orderBook.setEntries(entries);
        // A one-element, fixed-size list from Arrays.asList.
        return Arrays.asList(orderBook);
    }

    @Override
    public List<String> getSymbols() {
        // Returns the internal Arrays.asList list; callers cannot add to it or remove from it.
        return symbols;
    }

    @Override
    public List<SymbolTradingStatusDto> getTradingStatus() {
        return tradingStatuses;
    }

    @Override
    public List<OrderDto> getOrders(String id, Instant from, Instant to) {
        // Always a new empty list, whatever the id and time range.
        return new ArrayList<>();
    }

    @Override
    public void updateTradingStatus(Principal user, SymbolTradingStatusDto status) {
        // Linear search by symbol. The first match is updated in place, and the user argument is
        // not read.
        for (SymbolTradingStatusDto tradingStatus : tradingStatuses) {
            if (tradingStatus.getSymbol().equals(status.getSymbol())) {
                tradingStatus.setStatus(status.getStatus());
                return;
            }
        }
        // Reached only when no listed symbol matches, for example a status for XRPUSD.
        throw new IllegalArgumentException("Unexpected trading status instrument: " + status.getSymbol());
    }

    @Override
    public List<String> getAlgorithms() {
        return algorithms;
    }
}
