package lansaren.ember.monitor.impl.models.dto.counter;

/**
 * A counter a client can chart: the id to subscribe with and its label.
 */
public class CounterDescriptorDto {

    /**
     * An id that was never set stays 0 and cannot be told apart from counter 0.
     */
    private int id;
    private String label;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
