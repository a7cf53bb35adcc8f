// Stand-in for the maker's ember risk message MutableRiskLimit.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableRiskLimit implements RiskLimit {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(final CharSequence name) {
        this.name = Objects.toString(name, null);
    }

    public void setValue(final CharSequence value) {
        this.value = Objects.toString(value, null);
    }

    @Override
    public String toString() {
        return new MessageJson().text("name", name).text("value", value).toString();
    }
}
