package lansaren.ember.monitor.impl.models.dto;

import lansaren.ember.app.EmberAppInfo;

/**
 * Versions of the engine and the TimeBase client, as the banner shows them.
 */
public class VersionDto {

    /**
     * The constants are read on each call; the instance holds no state.
     */
    public String getVersion() {
        return EmberAppInfo.VERSION;
    }

    public String getTimebaseVersion() {
        return EmberAppInfo.TIMEBASE_VERSION;
    }
}
