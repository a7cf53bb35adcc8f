// Stand-in for the maker's ember AlgorithmCounters: the labels of an algorithm's engine counters.
package lansaren.ember.service.algorithm;

public final class AlgorithmCounters {

    private AlgorithmCounters() {
    }

    public static String counter(final String algorithmId, final String counterName) {
        return "Algorithm." + algorithmId + "." + counterName;
    }
}
