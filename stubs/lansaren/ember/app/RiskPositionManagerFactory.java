// Stand-in for the maker's RiskPositionManagerFactory: the position projections named in the
// ember configuration's positions.projections, e.g. ["Source/Symbol"].
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.ember.service.oms.position.Projection;

import java.util.ArrayList;
import java.util.List;

public final class RiskPositionManagerFactory {

    private RiskPositionManagerFactory() {
    }

    public static List<Projection> createPositionProjections(final Config config, final Object unused) {
        final List<Projection> projections = new ArrayList<>();
        if (config.hasPath("positions.projections")) {
            for (final String projection : config.getStringList("positions.projections")) {
                projections.add(new Projection(projection));
            }
        }
        return projections;
    }
}
