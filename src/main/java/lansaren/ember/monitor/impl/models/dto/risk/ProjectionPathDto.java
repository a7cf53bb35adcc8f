/*
 * Holds one projection path string behind a getter and setter.
 */
package lansaren.ember.monitor.impl.models.dto.risk;

public class ProjectionPathDto {
    private String projectionPath;

    public String getProjectionPath() {
        return projectionPath;
    }

    public void setProjectionPath(String projectionPath) {
        this.projectionPath = projectionPath;
    }
}
