/*
 * Exposes the order-type counter operations as a service type and adds nothing.
 */
package lansaren.ember.monitor.impl.services;

public interface StatisticsService extends OrderTypeCounters {
}
