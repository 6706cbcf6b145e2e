/**
 * JAX-WS/JAXB types of the SMS XML System Management Service that SmsXmlClient calls
 * (described by avaya/SystemManagementService.wsdl).
 */
@XmlSchema(namespace = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01")
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import javax.xml.bind.annotation.XmlSchema;
