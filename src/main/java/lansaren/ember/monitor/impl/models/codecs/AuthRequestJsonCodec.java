/*
 * Decodes an AuthRequest from JSON by overriding two hooks of MonoJsonCodec: newObject supplies an
 * empty AuthRequest and onField copies one named field into it. The constructor is private and a
 * single shared INSTANCE is exposed, so no other instances can be created.
 */
package lansaren.ember.monitor.impl.models.codecs;

import com.fasterxml.jackson.core.JsonParser;

import lansaren.ember.monitor.impl.models.dto.AuthRequest;
import lansaren.json.JsonCodecException;
import lansaren.json.MonoJsonCodec;

public final class AuthRequestJsonCodec extends MonoJsonCodec<AuthRequest, AuthRequest> {
    public static final AuthRequestJsonCodec INSTANCE = new AuthRequestJsonCodec();

    private AuthRequestJsonCodec() {

    }

    @Override
    protected AuthRequest newObject() {
        return new AuthRequest();
    }

    /**
     * Each known field passes its own index to mark, 0 for $type through 4 for timestamp, and the
     * updated mask is returned. Any other name, including a differently cased one, throws
     * JsonCodecException.
     */
    @Override
    protected long onField(String name, JsonParser parser, AuthRequest object, long mask) throws Exception {
        switch (name) {
            case "$type":
                String type = parseTextValue(parser);
                verify("AuthRequest", type);
                mask = mark(name, 0, mask);
                break;
            case "apiKey":
                mask = mark(name, 1, mask);
                object.setApiKey(parseTextValue(parser));
                break;
            case "signature":
                mask = mark(name, 2, mask);
                object.setSignature(parseTextValue(parser));
                break;
            case "salt":
                mask = mark(name, 3, mask);
                object.setSalt(parseTextValue(parser));
                break;
            case "timestamp":
                mask = mark(name, 4, mask);
                object.setTimestamp(parseTimestampValue(parser));
                break;
            default:
                throw new JsonCodecException("Unknown field: " + name);
        }

        return mask;
    }

}
