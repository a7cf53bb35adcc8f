// Stand-in for the maker's ember order data OrderEntryReq (the working order of a BackendOrder).
package lansaren.ember.service.data;

import lansaren.ember.message.common.MessageJson;
import lansaren.ember.message.trade.TimeInForce;

import java.util.Objects;

public class OrderEntryReq {

    private TimeInForce timeInForce;
    private long expireTime = Long.MIN_VALUE;
    private long limitPrice = MessageJson.DECIMAL64_NULL;
    private long stopPrice = MessageJson.DECIMAL64_NULL;
    private String externalId;

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public void setTimeInForce(final TimeInForce timeInForce) {
        this.timeInForce = timeInForce;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(final long expireTime) {
        this.expireTime = expireTime;
    }

    public long getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(final long limitPrice) {
        this.limitPrice = limitPrice;
    }

    public long getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(final long stopPrice) {
        this.stopPrice = stopPrice;
    }

    public CharSequence getExternalId() {
        return externalId;
    }

    public void setExternalId(final CharSequence externalId) {
        this.externalId = Objects.toString(externalId, null);
    }
}
