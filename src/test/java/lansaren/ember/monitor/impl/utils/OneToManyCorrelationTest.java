/*
 * Checks that when the function given to complete throws, the future returned by begin fails with
 * an ExecutionException whose cause is that exception.
 */
package lansaren.ember.monitor.impl.utils;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OneToManyCorrelationTest {

    @Test
    void aCompletingFunctionThatThrowsFailsTheFuture() {
        final OneToManyCorrelation<String> correlation = new OneToManyCorrelation<>();
        // The value passed to begin is null, so the trim in the completing function is expected to
        // throw NullPointerException.
        final Future<String> future = correlation.begin("1", null);
        correlation.complete("1", text -> text.trim());
        assertThatThrownBy(() -> future.get(1, TimeUnit.SECONDS)).isInstanceOf(ExecutionException.class)
                .hasCauseInstanceOf(NullPointerException.class);
    }
}
