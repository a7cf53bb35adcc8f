// Stand-in for the maker's anvil AbstractWorker: a unit of work polled by a WorkerRunner thread.
package lansaren.anvil.util.concurrent;

public abstract class AbstractWorker {

    public abstract int doWork();

    public void onOpen() {
    }

    public void onClose() {
    }
}
