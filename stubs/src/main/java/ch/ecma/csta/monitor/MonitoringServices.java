/*
 * Stand-in for ch.ecma.csta.monitor.MonitoringServices of the Avaya DMCC Java SDK, which no registry serves:
 * starts and stops the monitors that deliver events to the listeners.
 */
package ch.ecma.csta.monitor;

import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.callcontrol.CallControlListener;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.logical.LogicalDeviceFeatureListener;

public interface MonitoringServices {
    void addCallControlListener(DeviceID device, CallControlListener listener) throws CstaException;

    void removeCallControlListener(DeviceID device, CallControlListener listener) throws CstaException;

    void addLogicalDeviceFeatureListener(DeviceID device, LogicalDeviceFeatureListener listener) throws CstaException;
}
