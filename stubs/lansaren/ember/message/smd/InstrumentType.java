// Stand-in for the maker's ember security metadata enum InstrumentType.
package lansaren.ember.message.smd;

public enum InstrumentType {
    BOND,
    FX
}
