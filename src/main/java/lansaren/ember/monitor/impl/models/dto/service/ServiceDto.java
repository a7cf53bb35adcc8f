/*
 * Plain mutable bean for one service row. Two enums classify the service and its link state. The
 * getter and setter pairs carry its name, affinity, enabled flag and four message counters, with
 * no checks and no derived values.
 */
package lansaren.ember.monitor.impl.models.dto.service;

/**
 * One connector or algorithm with its message counters. Only connectors have a status; it is null
 * for algorithms.
 */
public class ServiceDto {

    /**
     * The constant names are exactly what name() and toString() return, so renaming a constant
     * changes that text.
     */
    public enum Type {
        Connector,
        Algorithm
    }

    public enum Status {
        Connected,
        Disconnected
    }

    private String name;
    private Type type;
    private String affinity;
    /**
     * This stays null until setStatus is called, so any reader has to allow for null.
     */
    private Status status;
    private boolean enabled;
    /**
     * The four counters are plain longs that start at 0. Here they change only through their
     * setters and are never incremented.
     */
    private long inboundMessages;
    private long outboundMessages;
    /**
     * Failed offers are counted apart from messages, and nothing here ties them to the message
     * counts or keeps them below those counts.
     */
    private long inboundFailedOffers;
    private long outboundFailedOffers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getAffinity() {
        return affinity;
    }

    public void setAffinity(String affinity) {
        this.affinity = affinity;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getInboundMessages() {
        return inboundMessages;
    }

    public void setInboundMessages(long inboundMessages) {
        this.inboundMessages = inboundMessages;
    }

    public long getOutboundMessages() {
        return outboundMessages;
    }

    public void setOutboundMessages(long outboundMessages) {
        this.outboundMessages = outboundMessages;
    }

    public long getInboundFailedOffers() {
        return inboundFailedOffers;
    }

    public void setInboundFailedOffers(long inboundFailedOffers) {
        this.inboundFailedOffers = inboundFailedOffers;
    }

    public long getOutboundFailedOffers() {
        return outboundFailedOffers;
    }

    public void setOutboundFailedOffers(long outboundFailedOffers) {
        this.outboundFailedOffers = outboundFailedOffers;
    }
}
