/*
 * Opens one TimeBase connection from the loaded configuration when this lazy bean is first
 * created. Every get caller receives that same instance, and the connection is closed when the
 * bean is destroyed.
 */
package lansaren.ember.monitor.impl.providers;

import com.typesafe.config.Config;

import lansaren.anvil.util.CloseHelper;
import lansaren.ember.app.EmberAppHelper;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.util.function.Supplier;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class TimebaseProvider implements Supplier<DXTickDB> {
    private final DXTickDB timebase;

    @Autowired
    public TimebaseProvider(ConfigProvider configProvider) {
        Config config = configProvider.get();
        // The connection opens inside the constructor, so a failure here is thrown from bean
        // creation and no provider is made.
        this.timebase = EmberAppHelper.createAndOpenTimeBase(config, false, "Ember Monitor");
    }

    public DXTickDB get() {
        return timebase;
    }

    @PreDestroy
    private void destroy() {
        CloseHelper.close(timebase);
    }

}
