// Stand-in for the maker's ember TimebaseUtil: looks up and creates streams.
package lansaren.ember.service.timebase;

import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;

import java.util.List;

public final class TimebaseUtil {

    private TimebaseUtil() {
    }

    /** The stand-in's streams take any message class, so the distribution factor and classes are not kept. */
    public static DXTickStream getOrCreateStream(final DXTickDB timebase, final String key, final int distributionFactor,
                                                 final Class<?>[] messageClasses) {
        final DXTickStream stream = timebase.getStream(key);
        return stream != null ? stream : timebase.createStream(key);
    }

    /** Throws when one of the streams does not exist. */
    public static DXTickStream[] getStreams(final DXTickDB timebase, final List<String> keys) {
        final DXTickStream[] streams = new DXTickStream[keys.size()];
        for (int i = 0; i < streams.length; i++) {
            streams[i] = timebase.getStream(keys.get(i));
            if (streams[i] == null) {
                throw new IllegalStateException("No stream " + keys.get(i) + " in TimeBase " + timebase);
            }
        }
        return streams;
    }
}
