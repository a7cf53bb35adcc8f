/*
 * Contract for DTS access: login, session check, keepalive and authenticated GET.
 */
package lansaren.ember.monitor.impl.services.users;

public interface DtsRestService {
    boolean tryRelogin();

    boolean logined();

    void keepAlive();

    <T> T get(String url, String path, Class<T> type);
}
