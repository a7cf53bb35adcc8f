/*
 * Holds the balancePublisher config section, filled by ConfigUtil.createBean: the key of the
 * stream to read balances from and the publish interval that sets how far back the balance cursor
 * starts.
 */
package lansaren.ember.monitor.impl.services.balance;

import lansaren.anvil.util.annotation.Duration;

public class BalanceSettings {

    private String timebaseUrl;
    private String streamKey;
    @Duration
    private long publishInterval;

    public String getTimebaseUrl() {
        return timebaseUrl;
    }

    public void setTimebaseUrl(String timebaseUrl) {
        this.timebaseUrl = timebaseUrl;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public long getPublishInterval() {
        return publishInterval;
    }

    public void setPublishInterval(long publishInterval) {
        this.publishInterval = publishInterval;
    }
}
