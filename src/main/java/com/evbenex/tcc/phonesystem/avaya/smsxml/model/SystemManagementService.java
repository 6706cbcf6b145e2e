/*
 * Creates the JAX-WS service from a WSDL location and a service name supplied by the caller, and
 * hands out a typed proxy for the port named SystemManagementPort.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * The System Management Service client, built from the service's WSDL.
 */
@WebServiceClient(name = "SystemManagementService", targetNamespace = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01")
public class SystemManagementService extends Service {

    private static final QName SYSTEM_MANAGEMENT_PORT =
        new QName("http://xml.avaya.com/ws/SystemManagementService/2008/07/01", "SystemManagementPort");

    public SystemManagementService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "SystemManagementPort")
    public SystemManagementPort getSystemManagementPort() {
        // This port name must match a port in the WSDL passed to the constructor, or getPort fails
        // with a WebServiceException.
        return super.getPort(SYSTEM_MANAGEMENT_PORT, SystemManagementPort.class);
    }
}
