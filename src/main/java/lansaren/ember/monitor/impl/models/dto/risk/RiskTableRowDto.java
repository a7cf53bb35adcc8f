/*
 * One risk table row as column-name to string-value pairs. Jackson routes every JSON property into
 * addValue and writes the map's entries back out as the object's own properties.
 */
package lansaren.ember.monitor.impl.models.dto.risk;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import lansaren.util.collections.CharSequenceToObjectMap;

public class RiskTableRowDto {
    private final CharSequenceToObjectMap<String> row = new CharSequenceToObjectMap<>(8);

    @JsonAnySetter
    public void addValue(String key, String value) {
        this.row.put(key, value);
    }

    @JsonAnyGetter
    public CharSequenceToObjectMap<String> getRow() {
        return row;
    }
}
