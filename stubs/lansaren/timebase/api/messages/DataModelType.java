// Stand-in for the maker's TimeBase message enum DataModelType: the depth model of a book.
package lansaren.timebase.api.messages;

public enum DataModelType {
    LEVEL_TWO
}
