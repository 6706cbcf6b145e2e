/*
 * Stand-in for ch.ecma.csta.binding.GenerateDigitsResponse of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GenerateDigitsResponse extends CastorObject {
    private static final long serialVersionUID = 1L;
}
