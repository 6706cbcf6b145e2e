/*
 * Declares the client-side view of the service for JAX-WS. submitRequest is wrapped: its four
 * arguments become children of a SubmitRequestType, and the Result is taken from the return child
 * of a ReturnType. release is bare and exchanges whole elements. The session ID header is not part
 * of these signatures; a handler such as SessionIDHandler adds it to each message.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The operations of the System Management Service: submitRequest runs an operation on the call
 * server's objects, release ends the session (the session ID travels in a SOAP header).
 */
@WebService(name = "SystemManagementPortType", targetNamespace = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01")
@XmlSeeAlso({ObjectFactory.class})
public interface SystemManagementPort {

    // The action values go into each request's SOAPAction.
    @WebMethod(action = "submitRequest")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "submitRequest", targetNamespace = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01",
        className = "com.evbenex.tcc.phonesystem.avaya.smsxml.model.SubmitRequestType")
    @ResponseWrapper(localName = "submitRequestResponse", targetNamespace = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01",
        className = "com.evbenex.tcc.phonesystem.avaya.smsxml.model.ReturnType")
    Result submitRequest(
        @WebParam(name = "modelFields", targetNamespace = "") ModelChoices modelFields,
        @WebParam(name = "operation", targetNamespace = "") String operation,
        @WebParam(name = "objectname", targetNamespace = "") String objectname,
        @WebParam(name = "qualifier", targetNamespace = "") String qualifier);

    // In BARE style the String is the text of the whole release element, and the whole
    // releaseResponse element comes back as a ReturnType, so the caller must read getReturn()
    // itself.
    @WebMethod(action = "release")
    @WebResult(name = "releaseResponse", targetNamespace = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01", partName = "parameters")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    ReturnType release(
        @WebParam(name = "release", targetNamespace = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01", partName = "parameters") String parameters);
}
