/*
 * Stand-in for ch.ecma.csta.binding.GenerateDigits of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GenerateDigits extends CastorObject {
    private static final long serialVersionUID = 1L;
    private ConnectionID _connectionToSendDigits;
    private String _charactersToSend;
    private long _toneDuration;
    private long _pauseDuration;

    public ConnectionID getConnectionToSendDigits() {
        return _connectionToSendDigits;
    }

    public void setConnectionToSendDigits(ConnectionID connectionToSendDigits) {
        this._connectionToSendDigits = connectionToSendDigits;
    }

    public String getCharactersToSend() {
        return _charactersToSend;
    }

    public void setCharactersToSend(String charactersToSend) {
        this._charactersToSend = charactersToSend;
    }

    public void setToneDuration(long toneDuration) {
        this._toneDuration = toneDuration;
    }

    public void setPauseDuration(long pauseDuration) {
        this._pauseDuration = pauseDuration;
    }
}
