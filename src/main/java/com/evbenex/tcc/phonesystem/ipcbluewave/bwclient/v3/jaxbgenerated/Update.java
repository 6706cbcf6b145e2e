package com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One update of a data monitor notification (DataStatusUpdate).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Update")
public class Update {
}
