/*
 * Holds the Update elements of a data monitor notification in document order, filled by JAXB from
 * repeated Update children.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateList")
public class UpdateList {

    @XmlElement(name = "Update")
    protected List<Update> update;

    /**
     * The getter creates no list, so this may be null.
     */
    public List<Update> getUpdate() {
        return update;
    }
}
