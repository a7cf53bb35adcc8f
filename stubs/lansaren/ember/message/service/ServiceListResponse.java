// Stand-in for the maker's ember service message ServiceListResponse.
package lansaren.ember.message.service;

public interface ServiceListResponse {
}
