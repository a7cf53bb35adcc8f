/*
 * Helpers for the application tests. token gives a bearer token for a user, call sends an
 * authorised REST request through TestRestTemplate, connect opens a STOMP session over WebSocket,
 * and subscribe turns a subscription into a queue that the test thread can poll with a timeout.
 */
package lansaren.ember.monitor.impl;

import idp.IssueToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * What the monitor's application tests share: tokens minted by the identity provider stand-in,
 * authorised REST calls and a STOMP client.
 */
public final class MonitorTestSupport {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private MonitorTestSupport() {
    }

    public static String token(String user) {
        try {
            return IssueToken.issue(user, 3600);
        } catch (Exception e) {
            // Wraps whatever IssueToken throws in an unchecked exception, so tests need no throws
            // clause for it.
            throw new IllegalStateException(e);
        }
    }

    public static <T> ResponseEntity<T> call(TestRestTemplate rest, HttpMethod method, String url, Object body, Class<T> type) {
        final HttpHeaders headers = new HttpHeaders();
        // Every REST call authenticates as alice, so anything the server records per user, such as
        // a discard reason, names alice.
        headers.setBearerAuth(token("alice"));
        return rest.exchange(url, method, new HttpEntity<>(body, headers), type);
    }

    public static StompSession connect(int port, String token) throws Exception {
        // Order lists outgrow the WebSocket container's default 8 KB text buffer and STOMP's 64 KB.
        final WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // 1 << 20 is 1,048,576 bytes, set on both the container and the STOMP decoder so that
        // neither refuses a large frame.
        container.setDefaultMaxTextMessageBufferSize(1 << 20);
        final WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient(container));
        client.setInboundMessageSizeLimit(1 << 20);
        // Text frames (e.g. the flowchart's) arrive as String, JSON ones as the requested type.
        client.setMessageConverter(new CompositeMessageConverter(List.of(new StringMessageConverter(), new MappingJackson2MessageConverter())));
        final StompHeaders headers = new StompHeaders();
        // With a null token no authorization header is sent, and the server sees a CONNECT without
        // credentials.
        if (token != null)
            headers.add("authorization", "Bearer " + token);
        // The handler adapter does nothing. get waits at most 10 seconds and throws
        // TimeoutException if the session has not connected by then.
        return client.connect("ws://localhost:" + port + "/websocket", new WebSocketHttpHeaders(), headers, new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Subscribes and returns the queue that the frames' bodies arrive in.
     */
    public static <T> BlockingQueue<T> subscribe(StompSession session, StompHeaders headers, Class<T> type) {
        // Unbounded, so frames arriving on the client's thread are kept while the test is not
        // polling.
        final BlockingQueue<T> received = new LinkedBlockingQueue<>();
        session.subscribe(headers, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // The requested type picks the converter: String.class goes to
                // StringMessageConverter, and other types such as Map or Map[] go to Jackson.
                return type;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add((T) payload);
            }
        });
        return received;
    }

    public static <T> BlockingQueue<T> subscribe(StompSession session, String destination, Class<T> type) {
        final StompHeaders headers = new StompHeaders();
        headers.setDestination(destination);
        return subscribe(session, headers, type);
    }
}
