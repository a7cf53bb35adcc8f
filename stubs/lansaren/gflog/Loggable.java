// Stand-in for the maker's gflog Loggable: an object that writes itself into an AppendableEntry.
package lansaren.gflog;

public interface Loggable {

    void appendTo(AppendableEntry entry);
}
