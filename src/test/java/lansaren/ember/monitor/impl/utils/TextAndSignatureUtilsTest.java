package lansaren.ember.monitor.impl.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TextAndSignatureUtilsTest {

    // HMAC-SHA384 of "what do ya want for nothing?" under the key "Jefe" (RFC 4231, test case 2).
    private static final String HMAC = "af45d2e376484031617f78d2b58a6b1b9c7ef464f5a01b47e42ec3736322445e8e2240ca5e69e2c78b3239ecfab21649";
    private static final byte[] DATA = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEY = "Jefe".getBytes(StandardCharsets.US_ASCII);

    @Test
    void fromHexReadsEitherCaseAndRefusesOtherText() {
        assertThat(TextUtils.fromHex("00ff7Fa0")).containsExactly(0x00, 0xff, 0x7f, 0xa0);
        assertThat(TextUtils.fromHex("")).isEmpty();
        assertThat(TextUtils.fromHex("abc")).isNull();
        assertThat(TextUtils.fromHex("0g")).isNull();
        assertThat(TextUtils.fromHex(null)).isNull();
    }

    @Test
    void verifyForbidsControlCharactersButTabLineFeedAndReturn() {
        assertThat(TextUtils.verify("{\"a\":\t\"é €\"}\r\n")).isTrue();
        assertThat(TextUtils.verify("{\"a\":\t\"é €\"}\r\n".getBytes(StandardCharsets.UTF_8))).isTrue();
        for (String text : new String[] {"\u0000", "a\u001bb", "\u007f", "\b"}) {
            assertThat(TextUtils.verify(text)).isFalse();
            assertThat(TextUtils.verify(text.getBytes(StandardCharsets.UTF_8))).isFalse();
        }
    }

    @Test
    void verifyHmacSha384() {
        final byte[] signature = TextUtils.fromHex(HMAC);
        assertThat(SignatureUtils.verifyHmacSha384(DATA, signature, KEY)).isTrue();
        assertThat(SignatureUtils.verifyHmacSha384(DATA, signature, "jefe".getBytes(StandardCharsets.US_ASCII))).isFalse();
        assertThat(SignatureUtils.verifyHmacSha384("what do ya want for nothing!".getBytes(StandardCharsets.US_ASCII), signature, KEY)).isFalse();
        assertThat(SignatureUtils.verifyHmacSha384(DATA, TextUtils.fromHex(HMAC.substring(2)), KEY)).isFalse();
    }
}
