package lansaren.ember.monitor.impl.settings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Order book settings: the TimeBase streams the books are built from, and the algorithms whose
 * working orders are counted. Both lists are empty when not set.
 */
@Component
@ConfigurationProperties(prefix = "order-book")
public class OrderBookSettings {

    private List<String> marketDataStreams = new ArrayList<>();
    private List<String> algorithms = new ArrayList<>();

    public List<String> getMarketDataStreams() {
        return marketDataStreams;
    }

    public void setMarketDataStreams(List<String> marketDataStreams) {
        this.marketDataStreams = marketDataStreams;
    }

    public List<String> getAlgorithms() {
        return algorithms;
    }

    public void setAlgorithms(List<String> algorithms) {
        this.algorithms = algorithms;
    }
}
