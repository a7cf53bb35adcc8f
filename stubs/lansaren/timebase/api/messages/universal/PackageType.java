// Stand-in for the maker's TimeBase market data enum PackageType.
package lansaren.timebase.api.messages.universal;

public enum PackageType {
    VENDOR_SNAPSHOT,
    PERIODICAL_SNAPSHOT,
    INCREMENTAL_UPDATE
}
