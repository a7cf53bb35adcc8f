package lansaren.ember.monitor.impl.models.dto;

/**
 * A kill switch notification as the UI shows it; the timestamp is epoch milliseconds.
 */
public class NotificationDto {

    /**
     * Only two levels exist, and clients see these constant names.
     */
    public enum Severity {
        INFO,
        WARNING
    }

    private final long timestamp;
    private final Severity severity;
    private final String message;

    /**
     * Each value is set once here and there are no setters.
     */
    public NotificationDto(long timestamp, Severity severity, String message) {
        this.timestamp = timestamp;
        this.severity = severity;
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }
}
