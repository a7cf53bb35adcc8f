// Stand-in for the maker's anvil WorkerRunner: runs a worker on its own thread, idling when it does no work.
package lansaren.anvil.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.LockSupport;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.LoggingExceptionHandler;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;

public class WorkerRunner implements Disposable {

    private final ThreadFactory factory;
    private final AbstractWorker worker;
    private final IdleStrategy idle;
    private final LoggingExceptionHandler errorHandler;
    private volatile boolean running;
    private Thread thread;

    public WorkerRunner(final ThreadFactory factory, final AbstractWorker worker, final IdleStrategy idle) {
        this(factory, worker, idle, LoggingExceptionHandler.DEFAULT);
    }

    public WorkerRunner(final ThreadFactory factory, final AbstractWorker worker, final IdleStrategy idle,
                        final LoggingExceptionHandler errorHandler) {
        this.factory = factory;
        this.worker = worker;
        this.idle = idle;
        this.errorHandler = errorHandler;
    }

    @Override
    public synchronized void open() {
        if (thread != null) {
            throw new IllegalStateException("Worker runner is already open");
        }
        running = true;
        thread = factory.newThread(this::run);
        thread.start();
    }

    @Override
    public void close() {
        final Thread current;
        synchronized (this) {
            current = thread;
            thread = null;
            running = false;
        }
        if (current == null) {
            return;
        }
        LockSupport.unpark(current);
        if (current == Thread.currentThread()) {
            return;
        }
        boolean interrupted = false;
        while (current.isAlive()) {
            try {
                current.join();
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        try {
            worker.onOpen();
        } catch (final Throwable e) {
            errorHandler.onError(e);
            return;
        }
        try {
            while (running) {
                int work;
                try {
                    work = worker.doWork();
                } catch (final Throwable e) {
                    errorHandler.onError(e);
                    work = 0;
                }
                if (running) {
                    idle.idle(work);
                }
            }
        } finally {
            try {
                worker.onClose();
            } catch (final Throwable e) {
                errorHandler.onError(e);
            }
        }
    }
}
