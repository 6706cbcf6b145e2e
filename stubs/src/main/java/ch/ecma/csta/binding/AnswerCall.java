/*
 * Stand-in for ch.ecma.csta.binding.AnswerCall of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AnswerCall extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _callToBeAnswered;

    public ConnectionID getCallToBeAnswered() {
        return _callToBeAnswered;
    }

    public void setCallToBeAnswered(ConnectionID callToBeAnswered) {
        this._callToBeAnswered = callToBeAnswered;
    }
}
