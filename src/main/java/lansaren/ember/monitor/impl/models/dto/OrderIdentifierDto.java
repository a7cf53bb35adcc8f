/*
 * Holds an order's source and id as character sequences. It can be filled through the two-argument
 * constructor or through the setters after the no-argument constructor.
 */
package lansaren.ember.monitor.impl.models.dto;

public class OrderIdentifierDto {

    private CharSequence source;
    private CharSequence id;

    public OrderIdentifierDto() {
    }

    public OrderIdentifierDto(CharSequence source, CharSequence id) {
        this.source = source;
        this.id = id;
    }

    public CharSequence getSource() {
        return source;
    }

    public void setSource(CharSequence source) {
        this.source = source;
    }

    public CharSequence getId() {
        return id;
    }

    public void setId(CharSequence id) {
        this.id = id;
    }

}
