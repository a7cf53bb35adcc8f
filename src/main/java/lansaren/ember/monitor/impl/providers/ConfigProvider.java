/*
 * Loads the application configuration once, when this lazy bean is first created, and returns that
 * same Config object from every get call.
 */
package lansaren.ember.monitor.impl.providers;

import com.typesafe.config.Config;

import lansaren.ember.app.EmberConfig;

import java.util.function.Supplier;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class ConfigProvider implements Supplier<Config> {

    private final Config config = EmberConfig.load();

    public Config get() {
        return config;
    }

}
