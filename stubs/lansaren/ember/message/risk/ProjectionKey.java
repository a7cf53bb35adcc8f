// Stand-in for the maker's ember risk message enum ProjectionKey.
package lansaren.ember.message.risk;

public enum ProjectionKey {
    Symbol,
    Account,
    Trader,
    TraderGroup,
    Exchange,
    Source,
    Destination,
    Currency,
    UserData,
    RootSymbol
}
