// Stand-in for the maker's gflog AppendableEntry: a text sink that log entries and messages write into.
package lansaren.gflog;

public interface AppendableEntry {

    AppendableEntry append(CharSequence value);

    AppendableEntry append(char value);

    AppendableEntry append(boolean value);
}
