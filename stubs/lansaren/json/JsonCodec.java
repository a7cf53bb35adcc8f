// Stand-in for the maker's JsonCodec: reads an object from its JSON text.
package lansaren.json;

public interface JsonCodec<T> {

    T decode(byte[] json);

    T decode(String json);
}
