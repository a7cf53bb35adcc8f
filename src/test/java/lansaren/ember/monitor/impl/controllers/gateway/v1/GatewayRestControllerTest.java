package lansaren.ember.monitor.impl.controllers.gateway.v1;

import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.post;
import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.sign;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import lansaren.ember.gateway.EmberWebGatewayApp;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

@SpringBootTest(classes = EmberWebGatewayApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.name=web-gateway")
class GatewayRestControllerTest {

    private static final String ORDER = "\"orderId\":\"x\",\"symbol\":\"BTCUSD\",\"side\":\"BUY\",\"quantity\":\"1\"";

    @Autowired
    private TestRestTemplate rest;

    @Test
    void ordersAreEnteredAndQueried() throws Exception {
        final String id = "r" + System.nanoTime();
        assertThat(post(rest, "order/new", newOrder(id + "L", "LIMIT\",\"limitPrice\":\"100.5")).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(post(rest, "order/new", newOrder(id + "M", "MARKET")).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(post(rest, "order/replace", "{\"$type\":\"OrderReplaceRequest\",\"orderId\":\"" + id + "N\",\"originalOrderId\":\"" + id
                + "M\",\"symbol\":\"BTCUSD\",\"side\":\"BUY\",\"quantity\":\"2\",\"orderType\":\"MARKET\"}").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(post(rest, "order/cancel", "{\"orderId\":\"" + id + "N\"}").getStatusCode()).isEqualTo(HttpStatus.OK);

        assertThat(json(post(rest, "order/status", status(id + "L")))).containsEntry("orderStatus", "COMPLETELY_FILLED").containsEntry("limitPrice", "100.5");
        assertThat(json(post(rest, "order/status", status(id + "N")))).containsEntry("orderStatus", "CANCELED").containsEntry("quantity", "2");
        final ResponseEntity<String> unknown = post(rest, "order/status", status(id + "M"));
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(unknown.getBody()).isEqualTo("{\"message\":\"Order is not found\"}");

        final List<Map<String, Object>> orders = new ObjectMapper().readValue(post(rest, "orders", "{}").getBody(), List.class);
        assertThat(orders).extracting(order -> order.get("orderId")).contains(id + "L", id + "N").doesNotContain(id + "M");
        assertThat(orders.get(orders.size() - 1)).containsEntry("lastReport", true);
    }

    @Test
    void positionsAreSetAndQueried() throws Exception {
        final String request = "{\"$type\":\"PositionRequest\",\"projection\":\"Source/Symbol\"}";
        // Fills of other tests' orders move positions too.
        assertThat(post(rest, "positions", request).getBody()).doesNotContain("ETHUSD");

        final String snapshot = "{\"$type\":\"PositionSnapshot\",\"projection\":\"Source/Symbol\",\"positions\":[{\"path\":\"%s/ETHUSD\",\"size\":\"%s\"}]}";
        assertThat(post(rest, "position/adjust", String.format(snapshot, "TESTER", "2.5")).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(post(rest, "position/adjust", String.format(snapshot, "OTHER", "9"), "other-key", "other-secret").getStatusCode()).isEqualTo(HttpStatus.OK);

        final List<Map<String, Object>> positions = new ObjectMapper().readValue(post(rest, "positions", request).getBody(), List.class);
        assertThat(positions).filteredOn(position -> String.valueOf(position.get("path")).endsWith("ETHUSD")).singleElement().satisfies(position -> assertThat(position)
                .containsEntry("path", "TESTER/ETHUSD").containsEntry("size", "2.5").containsEntry("last", true));
    }

    @Test
    void credentialsAndBytesAreChecked() {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        assertThat(exchange(headers, "{}").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);

        headers.set("X-API-KEY", "nobody");
        headers.set("X-SIGNATURE", sign("{}", GatewayTestSupport.SECRET));
        assertThat(exchange(headers, "{}").getBody()).isEqualTo("{\"message\":\"Unknown api key\"}");

        headers.set("X-API-KEY", GatewayTestSupport.KEY);
        assertThat(exchange(headers, "{ }").getBody()).isEqualTo("{\"message\":\"Invalid signature (failed verification)\"}");

        headers.set("X-SIGNATURE", sign("{}\u0000", GatewayTestSupport.SECRET));
        assertThat(exchange(headers, "{}\u0000").getBody()).isEqualTo("{\"message\":\"Body contains forbidden bytes\"}");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "order/new     | {@,'sequence':1,'orderType':'MARKET'}           | Reserved field is present: sequence",
            "order/new     | {@,'sourceId':'TESTER','orderType':'MARKET'}    | Reserved field is present: sourceId",
            "order/cancel  | {'orderId':'x','destinationId':'SIM'}           | Reserved field is present: destinationId",
            "positions     | {'projection':'Source/Symbol','requestId':'r'}  | Reserved field is present: requestId",
            "order/new     | {'symbol':'BTCUSD','side':'BUY','quantity':'1','orderType':'MARKET'} | Required field is missing: orderId",
            "order/new     | {'orderId':'x','side':'BUY','quantity':'1','orderType':'MARKET'}     | Required field is missing: symbol",
            "order/new     | {'orderId':'x','symbol':'BTCUSD','quantity':'1','orderType':'MARKET'} | Required field is missing: side",
            "order/new     | {'orderId':'x','symbol':'BTCUSD','side':'BUY','orderType':'MARKET'}  | Required field is missing: quantity",
            "order/new     | {@}                                             | Required field is missing: orderType",
            "order/replace | {@,'orderType':'MARKET'}                        | Required field is missing: originalOrderId",
            "order/status  | {}                                              | Required field is missing: orderId",
            "positions     | {}                                              | Required field is missing: projection",
            "positions     | {'projection':'Symbol'}                         | Projection must start with: Source",
            "positions     | {'projection':'Source'}                         | Projection is unknown: Source",
            "position/adjust | {'projection':'Source/Symbol','positions':[{'path':'OTHER/ETHUSD','size':'1'}]} | Position path must start with: TESTER",
            "order/new     | {@,'orderType':'MARKET','limitPrice':'1'}       | Conditional field is present for MARKET order: limitPrice",
            "order/new     | {@,'orderType':'MARKET','stopPrice':'1'}        | Conditional field is present for MARKET order: stopPrice",
            "order/new     | {@,'orderType':'LIMIT'}                         | Conditional field is missing for LIMIT order: limitPrice",
            "order/new     | {@,'orderType':'LIMIT','limitPrice':'1','stopPrice':'1'} | Conditional field is present for LIMIT order: stopPrice",
            "order/new     | {@,'orderType':'STOP'}                          | Conditional field is missing for STOP order: stopPrice",
            "order/new     | {@,'orderType':'STOP','stopPrice':'1','limitPrice':'1'} | Conditional field is present for STOP order: limitPrice",
            "order/new     | {@,'orderType':'STOP_LIMIT','stopPrice':'1'}    | Conditional field is missing for STOP_LIMIT order: limitPrice",
            "order/new     | {@,'orderType':'STOP_LIMIT','limitPrice':'1'}   | Conditional field is missing for STOP_LIMIT order: stopPrice",
            "order/new     | {@,'orderType':'MARKET','attributes':[{'key':10123,'value':'v'}]} | Custom attribute key is out of allowed range [6000,8999]",
            "orders        | {'attributes':[{'key':5999,'value':'v'}]}       | Custom attribute key is out of allowed range [6000,8999]",
            "order/new     | {@,'orderType':'MARKET','timestamp':'2020-01-01T00:00:00Z'} | Timestamp is not in sync. Max allowed difference: 15000 ms",
            "positions     | {'projection':'Source/Symbol','timestamp':'2100-01-01T00:00:00Z'} | Timestamp is not in sync. Max allowed difference: 15000 ms",
    })
    void requestsAreChecked(String path, String body, String message) {
        final ResponseEntity<String> response = post(rest, path, body.replace("@", ORDER).replace('\'', '"'));
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(response.getBody()).isEqualTo("{\"message\":\"" + message + "\"}");
    }

    private ResponseEntity<String> exchange(HttpHeaders headers, String body) {
        return rest.exchange("/api/v1/orders", HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
    }

    private static String newOrder(String orderId, String orderType) {
        return "{\"$type\":\"OrderNewRequest\",\"orderId\":\"" + orderId + "\",\"symbol\":\"BTCUSD\",\"side\":\"BUY\",\"quantity\":\"1\",\"orderType\":\"" + orderType + "\"}";
    }

    private static String status(String orderId) {
        return "{\"$type\":\"OrderStatusRequest\",\"orderId\":\"" + orderId + "\"}";
    }

    private static Map<String, Object> json(ResponseEntity<String> response) throws Exception {
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        return new ObjectMapper().readValue(response.getBody(), Map.class);
    }
}
