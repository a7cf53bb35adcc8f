/*
 * Carries a single node status value under the name role.
 */
package lansaren.ember.monitor.impl.models.dto;

import lansaren.anvil.message.NodeStatus;

public class StatusDto {

    private NodeStatus role;

    public NodeStatus getRole() {
        return role;
    }

    public void setRole(NodeStatus role) {
        this.role = role;
    }

}
