package lansaren.ember.monitor.impl.error;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.JsonUtil;
import lansaren.gflog.AppendableEntry;
import lansaren.gflog.Loggable;

/**
 * Error body: its JSON is {"message":...} through the getter, and toString() writes the same
 * tagged with "$type":"ApiError", as AuthResponse does.
 */
public final class ApiError implements Loggable {
    private final String message;

    public ApiError(String message) {
        this.message = message;
    }

    /**
     * The error's message, which may be null.
     */
    public static ApiError from(Throwable e) {
        return new ApiError(e.getMessage());
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        // The type tag opens the object unconditionally, so a null message still gives valid JSON:
        // {"$type":"ApiError"}.
        entry.append("{\"$type\":\"ApiError\"");
        if (message != null) {
            entry.append(",\"message\":");
            // The message goes through JsonUtil rather than a plain append so it is written as a
            // quoted JSON string value.
            JsonUtil.appendQuotedText(message, entry);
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
