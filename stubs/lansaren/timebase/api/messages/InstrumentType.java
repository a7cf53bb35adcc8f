// Stand-in for the maker's TimeBase message enum InstrumentType.
package lansaren.timebase.api.messages;

public enum InstrumentType {
    BOND,
    FX
}
