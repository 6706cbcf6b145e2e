/*
 * Stand-in for ch.ecma.csta.errors.SubscribedResourceAvailabilityException of the Avaya DMCC Java
 * SDK, which no registry serves: the resource (e.g. a monitor) is not available to the session.
 */
package ch.ecma.csta.errors;

public class SubscribedResourceAvailabilityException extends CstaException {
    private static final long serialVersionUID = 1L;
    private final String subscribedResourceAvailabilityError;

    public SubscribedResourceAvailabilityException(String subscribedResourceAvailabilityError) {
        super(subscribedResourceAvailabilityError);
        this.subscribedResourceAvailabilityError = subscribedResourceAvailabilityError;
    }

    public String getSubscribedResourceAvailabilityError() {
        return subscribedResourceAvailabilityError;
    }
}
