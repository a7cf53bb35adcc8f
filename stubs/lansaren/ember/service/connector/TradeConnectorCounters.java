// Stand-in for the maker's ember TradeConnectorCounters: the labels of a trade connector's engine counters.
package lansaren.ember.service.connector;

public final class TradeConnectorCounters {

    private TradeConnectorCounters() {
    }

    public static String counter(final String connectorId, final String counterName) {
        return "TradeConnector." + connectorId + "." + counterName;
    }
}
