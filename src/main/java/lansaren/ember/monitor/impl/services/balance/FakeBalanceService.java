/*
 * Serves random balances under the mockup profile: twelve DTOs, one for each of three destinations
 * and four currencies, get a new amount from 0 to 999 every second and on each subscribe, and the
 * same list is pushed to every subscriber.
 */
package lansaren.ember.monitor.impl.services.balance;

import lansaren.ember.monitor.impl.models.dto.balance.BalanceDto;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakeBalanceService implements BalanceService {

    /**
     * Copy-on-write, so subscribing and unsubscribing from other threads do not disturb the loop
     * in update.
     */
    private final CopyOnWriteArrayList<Consumer<List<BalanceDto>>> subscribers = new CopyOnWriteArrayList<>();
    private final ArrayList<BalanceDto> balances = new ArrayList<>();

    public FakeBalanceService() {
        String[] destinations = {"BITFINEX", "LMAXDG", "KRAKEN"};
        String[] currencies = {"BTC", "ETH", "USD", "EUR"};
        for (String destination : destinations) {
            for (String currency : currencies) {
                BalanceDto balance = new BalanceDto();
                balance.setDestination(destination);
                balance.setCurrency(currency);
                balance.setAmount(ThreadLocalRandom.current().nextInt(0, 1000) + "");

                balances.add(balance);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public Subscription subscribe(Consumer<List<BalanceDto>> subscriber) {
        subscribers.add(subscriber);
        // Re-randomizes every amount and pushes the list to all subscribers, not just the new one.
        update();
        return () -> subscribers.remove(subscriber);
    }

    /**
     * fixedDelay starts the next run 1,000 ms after the previous one ends; synchronized keeps this
     * run and calls from subscribe from interleaving on the shared DTOs.
     */
    @Scheduled(fixedDelay = 1000)
    private synchronized void update() {

        for (BalanceDto balance : balances) {
            balance.setAmount(ThreadLocalRandom.current().nextInt(0, 1000) + "");
        }

        for (Consumer<List<BalanceDto>> subscriber : subscribers) {
            // The same list and DTO objects go out every time and are changed in place on the next
            // run.
            subscriber.accept(balances);
        }
    }
}
