/*
 * Stand-in for ch.ecma.csta.binding.CSTACommonArguments of the Avaya DMCC Java SDK, which no
 * registry serves. The private data sits at _privateData._choiceValue._anyObject, the path the
 * project reads through Gson.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CSTACommonArguments extends CastorObject {
    private static final long serialVersionUID = 1L;
    private PrivateData _privateData;

    public void setSinglePrivateData(Object anyObject) {
        PrivateData privateData = new PrivateData();
        privateData._choiceValue = new PrivateDataChoice();
        privateData._choiceValue._anyObject = anyObject;
        this._privateData = privateData;
    }

    public Object getSinglePrivateData() {
        return _privateData == null || _privateData._choiceValue == null ? null : _privateData._choiceValue._anyObject;
    }

    public static class PrivateData implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private PrivateDataChoice _choiceValue;
    }

    public static class PrivateDataChoice implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private Object _anyObject;
    }
}
