/*
 * Describes the columns of a risk table: one STRING column per projection key, followed by one
 * column per risk limit with a display type mapped from the limit's value type. A descriptor is
 * built from a RiskTableDefinition, or from bare keys through a shortcut that adds a single
 * MaxOrderSize limit. Callers pick the descriptor for a table with matches, which compares the
 * projection's string form.
 */
package lansaren.ember.monitor.impl.models.dto.risk;

import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.monitor.impl.models.dto.property.PropertyDescriptor;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.api.RiskLimitDefinition;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;

import java.util.ArrayList;
import java.util.List;

public class RiskTableDescriptor {
    /**
     * Priorities tag the two column kinds: 0 for key (condition) columns and 1 for limit columns.
     */
    public final static int PRIORITY_CONDITION = 0;
    public final static int PRIORITY_LIMIT = 1;

    /**
     * String form of the projection, kept only for comparison in matches.
     */
    private final String projection;
    private final ProjectionKey[] keys;
    private final PropertyDescriptor[] properties;

    public RiskTableDescriptor(Projection projection, List<PropertyDescriptor> properties) {
        this.projection = projection.toString();
        this.keys = projection.getKeys();
        // List.toArray returns a new array, so later changes to the passed list do not alter this
        // descriptor.
        this.properties = properties.toArray(new PropertyDescriptor[0]);
    }

    public ProjectionKey[] getKeys() {
        return keys;
    }

    public PropertyDescriptor[] getProperties() {
        return properties;
    }

    /**
     * Exact, case-sensitive equality with the projection's toString taken at construction; a null
     * argument returns false.
     */
    public boolean matches(String projection) {
        return this.projection.equals(projection);
    }

    /**
     * Key columns come first, in projection index order, then limit columns in the order getLimits
     * yields them. For example, 2 keys and 3 limits give 5 descriptors, and the first 2 have
     * priority 0.
     */
    public static RiskTableDescriptor build(RiskTableDefinition definition) {
        Projection               projection = definition.getProjection();
        List<PropertyDescriptor> descriptors = new ArrayList<>();

        final int size = projection.size();
        for (int i = 0; i < size; i++) {
            ProjectionKey        key = projection.getProjectionKey(i);
            // Key columns use the key name as both name and title and are always typed STRING.
            PropertyDescriptor   descriptor = new PropertyDescriptor(key.name(), key.name(), PropertyDescriptor.Type.STRING, PRIORITY_CONDITION);

            descriptors.add(descriptor);
        }

        for (RiskLimitDefinition limit : definition.getLimits()) {
            String          key = limit.getName();
            RiskLimitDefinition.ValueType       type = limit.getType();
            String          displayName = limit.getDisplayName();
            // The limit name becomes the property key and its display name the title. An unmapped
            // value type throws here and aborts the whole build.
            PropertyDescriptor   descriptor = new PropertyDescriptor(key, displayName, propertyType(type), PRIORITY_LIMIT);

            descriptors.add(descriptor);
        }

        return new RiskTableDescriptor(projection, descriptors);
    }

    public static RiskTableDescriptor build(ProjectionKey... keys) {
        List<PropertyDescriptor> descriptors = new ArrayList<>(keys.length);
        for (ProjectionKey projectionKey : keys)
            descriptors.add(new PropertyDescriptor(projectionKey.name(), projectionKey.name(), PropertyDescriptor.Type.STRING, PRIORITY_CONDITION));
        // Shortcut tables always get exactly one limit column, a DECIMAL named MaxOrderSize.
        descriptors.add(new PropertyDescriptor("MaxOrderSize", "MaxOrderSize", PropertyDescriptor.Type.DECIMAL, PRIORITY_LIMIT));
        return new RiskTableDescriptor(new Projection(keys), descriptors);
    }

    /**
     * Maps each limit value type one to one onto a property type, for example INT to INTEGER,
     * DOUBLE to DECIMAL and STRING_ARR to STRING_ARRAY. Any other constant throws
     * IllegalArgumentException.
     */
    private static PropertyDescriptor.Type propertyType(RiskLimitDefinition.ValueType type) {
        switch (type) {
            case BOOLEAN:
                return PropertyDescriptor.Type.BOOLEAN;
            case INT:
                return PropertyDescriptor.Type.INTEGER;
            case DOUBLE:
                return PropertyDescriptor.Type.DECIMAL;
            case DURATION:
                return PropertyDescriptor.Type.DURATION;
            case STRING:
                return PropertyDescriptor.Type.STRING;
            case STRING_ARR:
                return PropertyDescriptor.Type.STRING_ARRAY;
            case TIMESTAMP:
                return PropertyDescriptor.Type.TIMESTAMP;
            case DATE:
                return PropertyDescriptor.Type.DATE;
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }
}
