/*
 * Describes one displayable property: its key name, title, tooltip, value type, sort priority,
 * decimal precision and whether it starts hidden. Each constructor sets a different subset of
 * these fields, and anything not passed stays at the Java default (null, 0 or false). Setters can
 * change any field afterwards. The nested Type enum lists the value kinds a property can carry.
 */
package lansaren.ember.monitor.impl.models.dto.property;

public class PropertyDescriptor {
    private String      name;
    private String      title;
    private String      tooltip;
    private Type        type;
    /**
     * Sort rank. RiskTableDescriptor uses 0 for projection key columns and 1 for limit columns; it
     * stays 0 unless the priority constructor or the setter sets it.
     */
    private int         priority;
    /**
     * Number of decimal places. Only the precision constructor and setPrecision set it, so every
     * other descriptor keeps 0.
     */
    private int         precision;
    /**
     * Package-private, unlike the other fields; outside callers reach it through isHiddenByDefault
     * and setHiddenByDefault.
     */
    boolean             isHiddenByDefault;

    /**
     * Leaves every field at its default, to be filled in through the setters.
     */
    public PropertyDescriptor() {
    }

    public PropertyDescriptor(String name, String title, Type type) {
        this.name = name;
        this.title = title;
        this.type = type;
    }

    public PropertyDescriptor(String name, String title, String tooltip, Type type) {
        this.name = name;
        this.title = title;
        this.tooltip = tooltip;
        this.type = type;
    }

    public PropertyDescriptor(String name, String title, String tooltip, Type type, boolean isHiddenByDefault) {
        this.name = name;
        this.title = title;
        this.tooltip = tooltip;
        this.type = type;
        this.isHiddenByDefault = isHiddenByDefault;
    }

    /**
     * Takes no Type argument and always sets DECIMAL; priority stays 0.
     */
    public PropertyDescriptor(String name, String title, String tooltip, int precision, boolean isHiddenByDefault) {
        this.name = name;
        this.title = title;
        this.tooltip = tooltip;
        this.type = Type.DECIMAL;
        this.precision = precision;
        this.isHiddenByDefault = isHiddenByDefault;
    }

    public PropertyDescriptor(String name, String title, Type type, int priority) {
        this.name = name;
        this.title = title;
        this.type = type;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isHiddenByDefault() {
        return isHiddenByDefault;
    }

    public void setHiddenByDefault(boolean hiddenByDefault) {
        isHiddenByDefault = hiddenByDefault;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public enum Type {
        BOOLEAN,
        INTEGER,
        DECIMAL,
        DURATION,
        STRING,
        TIMESTAMP,
        DATE,
        STRING_ARRAY
    }
}
