/*
 * Contract that maps a source, a key and a number to a username.
 */
package lansaren.ember.monitor.impl.services.oid;

public interface UserInfoService {
    String getUsername(String source, String key, long number);
}
