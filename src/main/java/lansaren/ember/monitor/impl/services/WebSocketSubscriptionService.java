/*
 * Records an unsubscribe action for each subscription, grouped by session, so that one
 * subscription or a whole session can be torn down later. Map changes happen under a lock on the
 * outer map, but the stored actions run after the lock is released, so a slow action does not
 * block other callers.
 */
package lansaren.ember.monitor.impl.services;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class WebSocketSubscriptionService {
    private final Map<String, Map<String, Runnable>> unsubscribeCommands = new HashMap<>();

    public void add(String sessionId, String subscriptionId, Runnable unsubscribeCommand) {
        synchronized (unsubscribeCommands) {
            Map<String, Runnable> commands = unsubscribeCommands.computeIfAbsent(sessionId, key -> new HashMap<>());
            // A repeated subscription id in the same session replaces the earlier action, and the
            // earlier action never runs.
            commands.put(subscriptionId, unsubscribeCommand);
        }
    }

    public void unsubscribe(String sessionId, String subscriptionId) {
        Runnable runnable;

        synchronized (unsubscribeCommands) {
            Map<String, Runnable> commands = unsubscribeCommands.get(sessionId);
            if (commands == null)
                return;
            runnable = commands.remove(subscriptionId);
            if (runnable == null)
                return;
            // A session map is dropped once it is empty, so sessions with no live subscriptions do
            // not stay in the outer map.
            if (commands.isEmpty())
                unsubscribeCommands.remove(sessionId);
        }
        runnable.run();
    }

    public void unsubscribe(String sessionId) {
        Map<String, Runnable> commands;

        synchronized (unsubscribeCommands) {
            commands = unsubscribeCommands.get(sessionId);
            if (commands == null)
                return;
            // The whole session entry is removed before its actions run, so a second call for the
            // same session finds nothing and returns.
            unsubscribeCommands.remove(sessionId);
        }

        commands.values().forEach(Runnable::run);
    }
}
