/*
 * Stand-in for ch.ecma.csta.CastorObject of the Avaya DMCC Java SDK, which no registry serves:
 * the common base of the request, response and event beans. Serializable, because the project
 * keeps events in its Java-serialized failover snapshots.
 */
package ch.ecma.csta;

import java.io.Serializable;

public abstract class CastorObject implements Serializable {
    private static final long serialVersionUID = 1L;
}
