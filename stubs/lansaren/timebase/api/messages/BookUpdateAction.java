// Stand-in for the maker's TimeBase message enum BookUpdateAction.
package lansaren.timebase.api.messages;

public enum BookUpdateAction {
    INSERT,
    UPDATE,
    DELETE
}
