/*
 * Stand-in for ch.ecma.csta.binding.types.PendingAgentState of the Avaya DMCC Java SDK, which no registry serves:
 * the type of an agent's pending state. The switch stand-in sets no pending state, so the type has no instances.
 */
package ch.ecma.csta.binding.types;

import java.io.Serializable;

public final class PendingAgentState implements Serializable {
    private static final long serialVersionUID = 1L;
}
