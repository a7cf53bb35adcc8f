/*
 * Three authentication modes, SIMPLE, LDAP and NONE, with no data of their own.
 */
package lansaren.ember.monitor.impl.security.authorization;

public enum AuthorizationType {
    SIMPLE,
    LDAP,
    NONE
}
