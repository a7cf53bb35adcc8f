/*
 * Holds net open position values as strings, together with a projection map keyed by name. The
 * NON_NULL rule means any of these reference fields left null is left out of JSON output.
 */
package lansaren.ember.monitor.impl.models.dto.position;

import com.fasterxml.jackson.annotation.JsonInclude;

import lansaren.util.collections.CharSequenceToObjectMap;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NetOpenPositionDto {

    private final Map<String, String> projection = new CharSequenceToObjectMap<>(8);

    private int id;

    private long settlementDate;

    private String nop;

    private String openBuyNOP;

    private String openSellNOP;

    private String nopLimit;

    public NetOpenPositionDto() {
    }
}
