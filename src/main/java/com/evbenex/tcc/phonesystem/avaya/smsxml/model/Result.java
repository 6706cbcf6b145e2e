/*
 * Maps the resultCode, resultData and messageText children of a return element, in that order.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome of a request: result code 0 with the result data, or an error code with its message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Result", propOrder = {"resultCode", "resultData", "messageText"})
public class Result {

    // namespace = "" makes the child unqualified, overriding the package's schema namespace, and
    // the other fields do the same. An int cannot be null, so a reply without resultCode reads as
    // 0.
    @XmlElement(namespace = "")
    protected int resultCode;
    @XmlElement(namespace = "")
    protected ModelChoices resultData;
    @XmlElement(namespace = "")
    protected String messageText;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public ModelChoices getResultData() {
        return resultData;
    }

    public void setResultData(ModelChoices resultData) {
        this.resultData = resultData;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
}
