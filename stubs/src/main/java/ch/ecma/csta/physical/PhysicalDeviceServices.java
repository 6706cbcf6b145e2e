/*
 * Stand-in for ch.ecma.csta.physical.PhysicalDeviceServices of the Avaya DMCC Java SDK, which no registry serves:
 * button presses and hookswitch changes on a station.
 */
package ch.ecma.csta.physical;

import ch.ecma.csta.binding.ButtonPress;
import ch.ecma.csta.binding.SetHookswitchStatus;
import ch.ecma.csta.errors.CstaException;

public interface PhysicalDeviceServices {
    void pressButton(ButtonPress request) throws CstaException;

    void setHookswitchStatus(SetHookswitchStatus request) throws CstaException;
}
