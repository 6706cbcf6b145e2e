/*
 * Registers with JAXB the factory methods for the model types and the element declarations for
 * submitRequestResponse, release and releaseResponse. Those declarations bind each element name to
 * its Java type. The port reaches this registry through its XmlSeeAlso annotation.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Creates the model objects and the elements of the service's messages.
 */
@XmlRegistry
public class ObjectFactory {

    private static final String NAMESPACE = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01";

    public ModelChoices createModelChoices() {
        return new ModelChoices();
    }

    public AgentType createAgentType() {
        return new AgentType();
    }

    public HuntGroupType createHuntGroupType() {
        return new HuntGroupType();
    }

    public ExtensionTypeType createExtensionTypeType() {
        return new ExtensionTypeType();
    }

    public SubmitRequestType createSubmitRequestType() {
        return new SubmitRequestType();
    }

    /**
     * Tells JAXB that a submitRequestResponse element unmarshals to ReturnType, the wrapper whose
     * return child is the Result.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "submitRequestResponse")
    public JAXBElement<ReturnType> createSubmitRequestResponse(ReturnType value) {
        return new JAXBElement<>(new QName(NAMESPACE, "submitRequestResponse"), ReturnType.class, value);
    }

    /**
     * release has a plain string body, which the bare release operation sends as the whole
     * element.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "release")
    public JAXBElement<String> createRelease(String value) {
        return new JAXBElement<>(new QName(NAMESPACE, "release"), String.class, value);
    }

    /**
     * releaseResponse is also read as a ReturnType, so release and submitRequest share the same
     * Result shape.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "releaseResponse")
    public JAXBElement<ReturnType> createReleaseResponse(ReturnType value) {
        return new JAXBElement<>(new QName(NAMESPACE, "releaseResponse"), ReturnType.class, value);
    }
}
