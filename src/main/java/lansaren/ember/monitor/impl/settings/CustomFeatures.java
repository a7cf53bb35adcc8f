/*
 * Binds the "custom" configuration prefix into a list of named features, each with a free-form map
 * of settings. It offers lookup of one feature by name and a list of all names, and both walk the
 * bound list in order.
 */
package lansaren.ember.monitor.impl.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "custom")
public class CustomFeatures {
    public static class CustomFeatureSettings {
        String name;
        Map<String, Object> settings;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, Object> getSettings() {
            return settings;
        }

        public void setSettings(Map<String, Object> settings) {
            this.settings = settings;
        }
    }

    private List<CustomFeatureSettings> features = new ArrayList<>();

    public List<CustomFeatureSettings> getFeatures() {
        return features;
    }

    public void setFeatures(List<CustomFeatureSettings> features) {
        this.features = features;
    }

    /**
     * Linear scan that returns the first feature whose name equals featureId, or null when none
     * matches. A null featureId throws NullPointerException once the list has an element, but not
     * on an empty list.
     */
    public CustomFeatureSettings getFeature(String featureId) {
        for (CustomFeatureSettings feature : features) {
            if (featureId.equals(feature.getName())) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Names come back in list order, with duplicates and null names kept.
     */
    public List<String> getFeatureNames() {
        List<String> result = new ArrayList<>();
        for (CustomFeatureSettings feature : features) {
            result.add(feature.getName());
        }
        return result;
    }
}
