// Stand-in for the maker's EmberConfig: reads ember.conf (HOCON) from the home folder, falling back to the one shipped.
package lansaren.ember.app;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Paths;

public final class EmberConfig {

    private EmberConfig() {
    }

    public static Config load() {
        return ConfigFactory.parseFile(Paths.get(EmberAppInfo.HOME_DIR, "ember.conf").toFile())
                .withFallback(ConfigFactory.parseResources("ember.conf"))
                .resolve();
    }
}
