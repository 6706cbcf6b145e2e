/*
 * Stand-in for ch.ecma.csta.snapshot.SnapshotServices of the Avaya DMCC Java SDK, which no registry serves:
 * the calls at a device and the parties on a call.
 */
package ch.ecma.csta.snapshot;

import ch.ecma.csta.binding.SnapshotCall;
import ch.ecma.csta.binding.SnapshotCallResponse;
import ch.ecma.csta.binding.SnapshotDevice;
import ch.ecma.csta.binding.SnapshotDeviceResponse;
import ch.ecma.csta.errors.CstaException;

public interface SnapshotServices {
    SnapshotDeviceResponse snapshotDevice(SnapshotDevice request) throws CstaException;

    SnapshotCallResponse snapshotCall(SnapshotCall request) throws CstaException;
}
