// Stand-in for the maker's ember trade message MutableOrderNewRequest.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableOrderNewRequest extends MutableOrderEntryRequest implements OrderNewRequest {

    private String moduleKey;
    private String portfolioKey;

    public void setModuleKey(final CharSequence moduleKey) {
        this.moduleKey = Objects.toString(moduleKey, null);
    }

    public void setPortfolioKey(final CharSequence portfolioKey) {
        this.portfolioKey = Objects.toString(portfolioKey, null);
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.text("moduleKey", moduleKey).text("portfolioKey", portfolioKey);
    }
}
