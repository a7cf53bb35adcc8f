// Stand-in for the maker's UI L2PackageType: full snapshot or incremental update.
package lansaren.cwui.dto;

public enum L2PackageType {
    SNAPSHOT_FULL_REFRESH,
    INCREMENTAL_UPDATE
}
