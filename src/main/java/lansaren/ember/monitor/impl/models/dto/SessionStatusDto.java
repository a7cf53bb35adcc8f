/*
 * Describes the state of one session destination: its status plus optional free text. It can be
 * built empty and filled through setters, or built in one step through the constructor.
 */
package lansaren.ember.monitor.impl.models.dto;

import lansaren.ember.message.trade.SessionStatus;

public class SessionStatusDto {

    private CharSequence destination;
    private SessionStatus status;
    private CharSequence description;

    public SessionStatusDto() {
    }

    public SessionStatusDto(CharSequence destination, SessionStatus status, CharSequence description) {
        this.destination = destination;
        this.status = status;
        this.description = description;
    }

    @Override
    public String toString() {
        // The description is left out when it is null. For destination "D" with no description,
        // the text is "SessionStatus: D (" followed by the status's toString, then ") ", including
        // the trailing space.
        return "SessionStatus: " + destination + " (" + status + (description != null ? " '" + description + "'" : "") + ") ";
    }

    public CharSequence getDestination() {
        return destination;
    }

    public void setDestination(CharSequence destination) {
        this.destination = destination;
    }

    public SessionStatus getStatus() {
        return status;
    }

    public void setStatus(SessionStatus status) {
        this.status = status;
    }

    public CharSequence getDescription() {
        return description;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

}
