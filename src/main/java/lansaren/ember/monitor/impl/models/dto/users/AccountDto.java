/*
 * Account record bound to JSON under the snake_case keys account_id, trader_id and account_name.
 * The Java accessors keep camelCase names, so only the annotations decide the wire keys.
 */
package lansaren.ember.monitor.impl.models.dto.users;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountDto {

    @JsonProperty(value = "account_id")
    private String accountId;

    @JsonProperty(value = "trader_id")
    private String traderId;

    @JsonProperty(value = "account_name")
    private String accountName;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraderId() {
        return traderId;
    }

    public void setTraderId(String traderId) {
        this.traderId = traderId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
