// Stand-in for the maker's anvil ShutdownSignal: await() returns once the process gets SIGINT or SIGTERM.
package lansaren.anvil.util;

import java.util.concurrent.CountDownLatch;

import sun.misc.Signal;

public final class ShutdownSignal {

    private final CountDownLatch latch = new CountDownLatch(1);

    public ShutdownSignal() {
        Signal.handle(new Signal("INT"), signal -> latch.countDown());
        Signal.handle(new Signal("TERM"), signal -> latch.countDown());
    }

    public boolean isSignalled() {
        return latch.getCount() == 0;
    }

    public void await() {
        try {
            latch.await();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
