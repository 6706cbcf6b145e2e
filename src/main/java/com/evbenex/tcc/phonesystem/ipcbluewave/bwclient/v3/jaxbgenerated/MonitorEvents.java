/*
 * Read-only JAXB binding of the MonitorEvents root element, filled only by unmarshalling.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A CTI monitor notification: the events BlueWave pushes, in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MonitorEvents")
@XmlRootElement(name = "MonitorEvents")
public class MonitorEvents {

    /**
     * Collects each repeated Event child element in document order; callers treat a null list as
     * no events.
     */
    @XmlElement(name = "Event")
    protected List<Event> eventList;

    public List<Event> getEventList() {
        return eventList;
    }
}
