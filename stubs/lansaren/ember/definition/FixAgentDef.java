// Stand-in for the maker's FixAgentDef: where the FIX agent listens (the fix.agent section).
package lansaren.ember.definition;

public class FixAgentDef {

    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }
}
