// Stand-in for the maker's anvil NamedThreadFactory: daemon threads named after the factory.
package lansaren.anvil.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(final String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(final Runnable task) {
        final int index = count.getAndIncrement();
        final Thread thread = new Thread(task, index == 0 ? name : name + "-" + index);
        thread.setDaemon(true);
        return thread;
    }
}
