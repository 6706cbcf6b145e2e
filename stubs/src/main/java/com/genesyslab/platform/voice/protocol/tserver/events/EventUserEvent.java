// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventUserEvent): a user event sent to a DN,
// such as the Outbound Contact Server's campaign and preview notifications for an agent's desktop.
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;

public class EventUserEvent implements Message {
    private String thisDN;
    private KeyValueCollection userData = new KeyValueCollection();

    public static EventUserEvent create() {
        return new EventUserEvent();
    }

    public String getThisDN() {
        return thisDN;
    }

    public void setThisDN(String thisDN) {
        this.thisDN = thisDN;
    }

    public KeyValueCollection getUserData() {
        return userData;
    }

    public void setUserData(KeyValueCollection userData) {
        this.userData = userData;
    }

    @Override
    public String messageName() {
        return "EventUserEvent";
    }

    @Override
    public String toString() {
        return "EventUserEvent{thisDN=" + thisDN + ", userData=" + userData + "}";
    }
}
