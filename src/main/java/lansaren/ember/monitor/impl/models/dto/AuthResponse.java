/*
 * Mutable, chainable authentication result that writes itself as a JSON object for logging.
 * toString builds its text through appendTo, so both give the same output.
 */
package lansaren.ember.monitor.impl.models.dto;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.JsonUtil;
import lansaren.gflog.AppendableEntry;
import lansaren.gflog.Loggable;

public final class AuthResponse implements Loggable {
    private String      message;
    private boolean     success;
    /**
     * Long.MIN_VALUE means no timestamp is set, and hasTimestamp tests for it. Setting
     * Long.MIN_VALUE explicitly therefore makes the value read as unset.
     */
    private long        timestamp = Long.MIN_VALUE;

    public boolean hasMessage() {
        return this.message != null;
    }

    public String getMessage() {
        return this.message;
    }

    public AuthResponse setMessage(String value) {
        this.message = value;
        return this;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public AuthResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public boolean hasTimestamp() {
        return this.timestamp != Long.MIN_VALUE;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public AuthResponse setTimestamp(long value) {
        this.timestamp = value;
        return this;
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        // The output always has the $type tag and success. message and timestamp appear only when
        // set, so an empty response renders as {"$type":"AuthResponse","success":false}.
        entry.append("{\"$type\":\"AuthResponse\"");

        if (hasMessage()) {
            entry.append(",\"message\":");
            JsonUtil.appendQuotedText(this.getMessage(), entry);
        }

        entry.append(",\"success\":").append(this.success);

        if (hasTimestamp()) {
            entry.append(",\"timestamp\":");
            JsonUtil.appendTimestamp(this.getTimestamp(), entry);
        }

        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(256);
        appendTo(entry);
        return entry.toString();
    }
}
