/*
 * Stand-in for ch.ecma.csta.binding.NetworkCapabilitiesChangedEvent of the Avaya DMCC Java SDK, which no registry serves:
 * the event type a listener method names. The switch stand-in never raises it, so it holds no data.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class NetworkCapabilitiesChangedEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
}
