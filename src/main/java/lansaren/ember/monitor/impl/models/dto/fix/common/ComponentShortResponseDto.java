/*
 * Minimal gateway listing: a name, a ComponentType and an update timestamp, each with a plain
 * getter and setter.
 */
package lansaren.ember.monitor.impl.models.dto.fix.common;

/**
 * A FIX gateway as listed.
 */
public class ComponentShortResponseDto {

    private String gatewayName;
    private ComponentType gatewayType;
    /**
     * Primitive, so a gateway whose update time was never set reads 0 rather than null.
     */
    private long updateTimestamp;

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public ComponentType getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(ComponentType gatewayType) {
        this.gatewayType = gatewayType;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
}
