package lansaren.ember.monitor.impl.services.fix;

import java.util.List;

/**
 * The FIX agents of monitor.service.gateway, and how often each is asked for its gateways and
 * sessions (pullInterval, ms). With no agents the service falls back to the fix.agent section.
 */
public class GatewayServiceSettings {

    private List<AgentSettings> agents;
    private long pullInterval = 1000;

    public List<AgentSettings> getAgents() {
        return agents;
    }

    public void setAgents(List<AgentSettings> agents) {
        this.agents = agents;
    }

    public long getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(long pullInterval) {
        this.pullInterval = pullInterval;
    }

    public static class AgentSettings {

        private String host;
        private int port;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }
}
