// Stand-in for the maker's anvil Alphanumeric annotation: marks a long holding an AlphanumericCodec-encoded id.
package lansaren.anvil.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.LOCAL_VARIABLE})
public @interface Alphanumeric {
}
