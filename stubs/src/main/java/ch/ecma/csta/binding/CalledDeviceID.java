/*
 * Stand-in for ch.ecma.csta.binding.CalledDeviceID of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

public class CalledDeviceID extends ExtendedDeviceID {
    private static final long serialVersionUID = 1L;
}
