/*
 * Mutable bean for one trader: its ids, its trader group id and its AccountDto array, all null
 * until set.
 */
package lansaren.ember.monitor.impl.models.dto.users;

public class TraderDto {

    private String userId;
    private String username;
    private String traderGroupId;
    /**
     * The array is stored and returned as the same reference, so a change made through either side
     * shows in the other.
     */
    private AccountDto[] accounts;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTraderGroupId() {
        return traderGroupId;
    }

    public void setTraderGroupId(String traderGroupId) {
        this.traderGroupId = traderGroupId;
    }

    public AccountDto[] getAccounts() {
        return accounts;
    }

    public void setAccounts(AccountDto[] accounts) {
        this.accounts = accounts;
    }
}
