/*
 * Pairs an order with its history, which is carried as text.
 */
package lansaren.ember.monitor.impl.models.dto;

import com.fasterxml.jackson.annotation.JsonRawValue;

public class OrderDetailsDto {

    private OrderDto orderDto;

    /**
     * Jackson writes this string verbatim, without quotes or escaping, so the history must already
     * be valid JSON.
     */
    @JsonRawValue
    private String history;

    public OrderDto getOrderDto() {
        return orderDto;
    }

    public void setOrderDto(OrderDto orderDto) {
        this.orderDto = orderDto;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

}
