/*
 * Trader group record bound to JSON under the keys trader_group_id and user_group_name.
 */
package lansaren.ember.monitor.impl.models.dto.users;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TraderGroupDto {

    @JsonProperty(value = "trader_group_id")
    private String traderGroupId;

    /**
     * Serialized under user_group_name, not trader_group_name, even though the field and accessors
     * use the trader group wording.
     */
    @JsonProperty(value = "user_group_name")
    private String traderGroupName;

    public String getTraderGroupId() {
        return traderGroupId;
    }

    public void setTraderGroupId(String traderGroupId) {
        this.traderGroupId = traderGroupId;
    }

    public String getTraderGroupName() {
        return traderGroupName;
    }

    public void setTraderGroupName(String traderGroupName) {
        this.traderGroupName = traderGroupName;
    }
}
