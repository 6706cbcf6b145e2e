/*
 * Stand-in for com.avaya.csta.binding.SelectiveListeningRetrieve of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class SelectiveListeningRetrieve extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SelectiveListening _selectiveListening;

    public SelectiveListening getSelectiveListening() {
        return _selectiveListening;
    }

    public void setSelectiveListening(SelectiveListening selectiveListening) {
        this._selectiveListening = selectiveListening;
    }
}
