/*
 * Abstract holder of three regex strings for queue CTI ports, queue CTI route points and
 * translated dialed numbers. Subclasses fill them in through the protected fields, since no
 * setters exist here. Equality and hash code cover the three strings, and the protected comparison
 * helpers let subclasses reuse them.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import java.util.Objects;

public abstract class FinesseConsultEvHandlerData {

    /**
     * Any of these may be null if a subclass never assigns it; the comparisons and the hash use
     * null-safe Objects methods.
     */
    protected String queueCtiPortsRegex;
    protected String queueCtiRoutePointRegex;
    protected String translatedDialedNumberRegex;

    public String getQueueCtiPortsRegex() {
        return queueCtiPortsRegex;
    }

    public String getQueueCtiRoutePointRegex() {
        return queueCtiRoutePointRegex;
    }

    public String getTranslatedDialedNumberRegex() {
        return translatedDialedNumberRegex;
    }

    @Override
    public String toString() {
        return "FinesseConsultEvHandlerData{" +
                "queueCtiPortsRegex='" + queueCtiPortsRegex + '\'' +
                ", queueCtiRoutePointRegex='" + queueCtiRoutePointRegex + '\'' +
                ", translatedDialedNumberRegex='" + translatedDialedNumberRegex + '\'' +
                '}';
    }

    protected boolean equalsQueueCtiPortsRegex(FinesseConsultEvHandlerData object) {
        return Objects.equals(queueCtiPortsRegex, object.queueCtiPortsRegex);
    }

    protected boolean equalsQueueCtiRoutePointRegex(FinesseConsultEvHandlerData object) {
        return Objects.equals(queueCtiRoutePointRegex, object.queueCtiRoutePointRegex);
    }

    protected boolean equalsTranslatedDialedNumberRegex(FinesseConsultEvHandlerData object) {
        return Objects.equals(translatedDialedNumberRegex, object.translatedDialedNumberRegex);
    }

    /**
     * Protected so subclasses can combine it with checks on their own fields; it assumes a
     * non-null argument.
     */
    protected boolean equalsConsultEvHandlerData(FinesseConsultEvHandlerData o) {
        return equalsQueueCtiPortsRegex(o)
                && equalsQueueCtiRoutePointRegex(o)
                && equalsTranslatedDialedNumberRegex(o);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        FinesseConsultEvHandlerData that = (FinesseConsultEvHandlerData) object;
        return equalsConsultEvHandlerData(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(queueCtiPortsRegex, queueCtiRoutePointRegex, translatedDialedNumberRegex);
    }
}
