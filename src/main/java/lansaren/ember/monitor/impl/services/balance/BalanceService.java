/*
 * Defines the contract for a balance feed: it reports whether balances can be served and registers
 * a consumer of BalanceDto lists, returning a Subscription that ends the registration.
 */
package lansaren.ember.monitor.impl.services.balance;

import lansaren.ember.monitor.impl.models.dto.balance.BalanceDto;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;

import java.util.List;
import java.util.function.Consumer;

public interface BalanceService {

    boolean isAvailable();

    Subscription subscribe(Consumer<List<BalanceDto>> subscriber);
}
