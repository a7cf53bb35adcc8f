/*
 * Immutable pairing of a user name with its permission names, both set once through the
 * constructor.
 */
package lansaren.ember.monitor.impl.models.dto;

import java.util.List;

public class UserDto {

    private final String name;
    /**
     * Stored and returned as passed, not copied.
     */
    private final List<String> permissions;

    public UserDto(String name, List<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
