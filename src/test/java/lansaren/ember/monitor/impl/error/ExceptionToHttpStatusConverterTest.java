/*
 * Checks that getStatus maps a ConversionFailedException to 400 even when it carries a cause. A
 * plain RuntimeException whose cause is an AccessDeniedException maps to 401, so the lookup sees
 * known types below an outer wrapper. Any other exception, here IllegalStateException, falls back
 * to 500.
 */
package lansaren.ember.monitor.impl.error;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;

class ExceptionToHttpStatusConverterTest {

    @Test
    void aKnownExceptionCountsEvenWhenItWrapsACause() {
        final ConversionFailedException conversion = new ConversionFailedException(
                TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(Integer.class), "x", new NumberFormatException("x"));
        assertThat(ExceptionToHttpStatusConverter.getStatus(conversion)).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(ExceptionToHttpStatusConverter.getStatus(new RuntimeException(
                new AccessDeniedException("denied", new IllegalStateException("expired"))))).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(ExceptionToHttpStatusConverter.getStatus(new IllegalStateException("other"))).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
