/*
 * Lists the available counters and subscribes a caller to their history at one resolution,
 * delivering history DTOs through the callback and returning a Subscription.
 */
package lansaren.ember.monitor.impl.services.counter;

import lansaren.ember.monitor.impl.models.dto.counter.CounterDescriptorDto;
import lansaren.ember.monitor.impl.models.dto.counter.CounterHistoryDto;
import lansaren.ember.monitor.impl.models.dto.counter.CounterResolution;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;

import java.util.List;
import java.util.function.Consumer;

public interface CounterService {

    List<CounterDescriptorDto> getDescriptors();

    Subscription subscribe(int[] ids, CounterResolution resolution, Consumer<CounterHistoryDto> callback);
}
