// Stand-in for the maker's EmberConstants.
package lansaren.ember.service;

import lansaren.anvil.util.codec.AlphanumericCodec;

public final class EmberConstants {

    /** The engine's own source (and exchange) id, "EMBER". */
    public static final long EMBER_SOURCE_ID = AlphanumericCodec.encode("EMBER");

    private EmberConstants() {
    }
}
