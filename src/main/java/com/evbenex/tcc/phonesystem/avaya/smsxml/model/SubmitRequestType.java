/*
 * The root submitRequest element that the port sends. The port's request wrapper fills
 * modelFields, operation, objectname and qualifier from the call's arguments. It then marshals
 * them as unqualified children in that order.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The submitRequest request: an operation (display, list, ...) on the objects named by the model
 * fields, narrowed by the qualifier (e.g. an agent ID or "count 1000").
 */
@XmlRootElement(name = "submitRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"modelFields", "operation", "objectname", "qualifier"})
public class SubmitRequestType {

    // The model objects whose set fields choose what comes back in resultData.
    @XmlElement(namespace = "", required = true)
    protected ModelChoices modelFields;
    @XmlElement(namespace = "", required = true)
    protected String operation;
    @XmlElement(namespace = "", required = true)
    protected String objectname;
    @XmlElement(namespace = "", required = true)
    protected String qualifier;

    public ModelChoices getModelFields() {
        return modelFields;
    }

    public void setModelFields(ModelChoices modelFields) {
        this.modelFields = modelFields;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getObjectname() {
        return objectname;
    }

    public void setObjectname(String objectname) {
        this.objectname = objectname;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }
}
