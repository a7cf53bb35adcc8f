/*
 * Base of the FIX request types, directly or through SessionRequestDto; gatewayName stays null
 * until set.
 */
package lansaren.ember.monitor.impl.models.dto.fix;

/**
 * Names a FIX gateway.
 */
public class ComponentRequestDto {

    private String gatewayName;

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }
}
