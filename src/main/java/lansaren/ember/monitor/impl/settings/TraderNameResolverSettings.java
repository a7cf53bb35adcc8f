/*
 * Settings bound from the "trader-name-resolver" prefix that turn name resolution on, decide
 * whether unknown traders are allowed, and set how often the cache is cleared.
 */
package lansaren.ember.monitor.impl.settings;

import lansaren.util.time.Interval;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "trader-name-resolver")
public class TraderNameResolverSettings {

    private boolean enabled;
    private boolean allowUnknown;
    /**
     * No default is given, so this stays null when the property is absent; both flags default to
     * false.
     */
    private Interval cacheClearInterval;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getAllowUnknown() {
        return allowUnknown;
    }

    public void setAllowUnknown(boolean allowUnknown) {
        this.allowUnknown = allowUnknown;
    }

    public Interval getCacheClearInterval() {
        return cacheClearInterval;
    }

    public void setCacheClearInterval(Interval cacheClearInterval) {
        this.cacheClearInterval = cacheClearInterval;
    }
}
