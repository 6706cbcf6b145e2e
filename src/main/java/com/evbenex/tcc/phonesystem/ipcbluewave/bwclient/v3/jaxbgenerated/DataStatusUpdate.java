/*
 * Read-only JAXB binding of the DataStatusUpdate root element. It uses field access and has no
 * setter, so only unmarshalling fills updateList.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A data monitor notification: the list of updates BlueWave pushes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataStatusUpdate")
@XmlRootElement(name = "DataStatusUpdate")
public class DataStatusUpdate {

    /**
     * Stays null when the UpdateList element is absent, which the Optional chain in
     * subscribeDataMonitor handles.
     */
    @XmlElement(name = "UpdateList")
    protected UpdateList updateList;

    public UpdateList getUpdateList() {
        return updateList;
    }
}
