// Stand-in for the maker's FIX agent client. The agent stand-in (fixagent.FixAgent) runs in this process, so a
// request is handed to it directly and its replies are queued until received; host and port name where the
// agent is: this machine.
package lansaren.efix.agent.client;

import fixagent.FixAgent;

import lansaren.efix.agent.message.AgentMessage;

import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public class AgentClient implements AutoCloseable {

    private final Queue<AgentMessage> replies = new ConcurrentLinkedQueue<>();
    private final FixAgent agent;
    private volatile boolean connected = true;

    private AgentClient(final FixAgent agent) {
        this.agent = agent;
    }

    public static AgentClient connect(final Context context) {
        // Refuses an address no socket could have (no host, port out of range), as a socket client would.
        InetSocketAddress.createUnresolved(context.host, context.port);
        return new AgentClient(FixAgent.get());
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(final AgentMessage request) {
        if (!connected) {
            throw new IllegalStateException("FIX agent client is closed");
        }
        agent.handle(request, replies::add);
    }

    public int receive(final Consumer<AgentMessage> consumer, final int limit) {
        int received = 0;
        AgentMessage reply;
        while (received < limit && (reply = replies.poll()) != null) {
            consumer.accept(reply);
            received++;
        }
        return received;
    }

    @Override
    public void close() {
        connected = false;
    }

    public static class Context {

        private final String host;
        private final int port;

        public Context(final String host, final int port) {
            this.host = host;
            this.port = port;
        }

        public Context connectTimeout(final long timeout) {
            return this;
        }
    }
}
