/*
 * Keeps recent trades in a ring buffer of TRADES_BUFFER_SIZE TradeDto slots and hands the object
 * in the oldest slot over for reuse by each new trade. Every new trade is marked modified.
 * flushTrades runs on a fixed delay: it collects modified trades newest first, clears their flags
 * and sends them through EventsService. getRecentTrades returns copies of every stored trade and
 * leaves the flags untouched. Every buffer access locks the buffer.
 */
package lansaren.ember.monitor.impl.services;

import lansaren.ember.message.trade.OrderTradeEvent;
import lansaren.ember.monitor.impl.models.converters.TradeDtoConverter;
import lansaren.ember.monitor.impl.models.dto.TradeDto;
import lansaren.ember.service.data.Order;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class TradesServiceImpl implements TradesService {
    private static final Log LOGGER = LogFactory.getLog(TradesServiceImpl.class);

    private static final long FLUSH_MS = 1000;

    private final RingBuffer<TradeDto> tradesBuffer = new RingBuffer<>(new TradeDto[TRADES_BUFFER_SIZE]);

    @Autowired
    private EventsService eventsService;

    @Scheduled(fixedDelay = FLUSH_MS)
    public void flushTrades() {
        // Send only modified trades.
        List<TradeDto> trades = listRecentTrades(true);
        if (LOGGER.isTraceEnabled())
            LOGGER.trace().append("Flush trades recent trades. ").append("Returned ").append(trades.size()).append(" trades").commit();
        if (trades.size() > 0) {
            eventsService.sendRecentTrades(trades);
        }
    }

    @Override
    public void newTradeEvent(Order order, OrderTradeEvent event) {
        synchronized (tradesBuffer) {
            // The slot about to be overwritten goes to the converter, which may reuse it, and add
            // stores whatever the converter returns; the slot is null until the buffer has
            // wrapped.
            TradeDto trade = tradesBuffer.getNext();
            trade = TradeDtoConverter.convert(order, trade, event);
            trade.setModified(true);
            tradesBuffer.add(trade);
        }
    }

    @Override
    public void newTradeEvent(TradeDto newTrade) {
        synchronized (tradesBuffer) {
            TradeDto trade = tradesBuffer.getNext();
            // As in the other overload, the recycled slot goes to copyTo, and copyTo's result is
            // what gets stored.
            trade = newTrade.copyTo(trade);
            trade.setModified(true);
            tradesBuffer.add(trade);
        }
    }

    @Override
    public List<TradeDto> getRecentTrades() {
        return listRecentTrades(false);
    }

    private List<TradeDto> listRecentTrades(boolean onlyModified) {
        List<TradeDto> trades = new ArrayList<>();
        synchronized (tradesBuffer) {
            tradesBuffer.iterate(trade -> {
                if (onlyModified) {
                    // The walk runs newest first, so the first unmodified trade stops it, and any
                    // modified trades older than that one are not collected. Example: modified,
                    // modified, unmodified, modified yields only the first two.
                    if (!trade.isModified())
                        return true;
                    trade.setModified(false);
                }

                // A new object is returned so that callers never hold the buffered one, which a
                // later trade may overwrite.
                trades.add(trade.copyTo(new TradeDto()));
                // Returning true stops the walk once TRADES_BUFFER_SIZE trades are collected; with
                // a full buffer, that is the point where every slot has been visited.
                return trades.size() >= TRADES_BUFFER_SIZE;
            });
        }
        return trades;
    }
}
