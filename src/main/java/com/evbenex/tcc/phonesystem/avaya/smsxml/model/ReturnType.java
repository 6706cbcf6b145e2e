/*
 * Wraps the Result of a response element in its unqualified return child.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The response of an operation: its result under "return".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReturnType", propOrder = {"_return"})
public class ReturnType {

    // Named _return because return is a Java keyword. required only marks the schema and is not
    // checked on unmarshalling, so getReturn may be null.
    @XmlElement(name = "return", namespace = "", required = true)
    protected Result _return;

    public Result getReturn() {
        return _return;
    }

    public void setReturn(Result value) {
        this._return = value;
    }
}
