/*
 * Dumps JTAPI call events and the calls they refer to as one JSON debug line, tagged with the
 * extension this logger was created for. log keeps only Cisco events when debug is on. It then
 * nests the event's call under "getCall", and for conference-start and transfer-end events it also
 * adds the final call and the conferenced or transferred call. getJson wraps any object with its
 * type, extension and simple class name, plus an "object" map of its bean properties. Calls,
 * connection events and terminal connection events also get formatted "address-connectionID"
 * strings.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.logger;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoCallEv;
import com.cisco.jtapi.extensions.CiscoConferenceStartEv;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.cisco.jtapi.extensions.CiscoTransferEndEv;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CiscoCallUtils;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnEv;
import javax.telephony.events.TermConnEv;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoEventLogger {

    private static final Logger logger = LoggerFactory.getLogger(CiscoEventLogger.class);

    private static final String EVENT_TYPE = "EVENT";
    private static final String CALL_TYPE = "CALL";

    private final String extension;

    public CiscoEventLogger(String extension) {
        this.extension = extension;
    }

    /**
     * For debugging purpose only. Logs every field that the cisco objects have, so these objects
     * are only built when debug logging is enabled.
     */
    public void log(CallEv ev) {
        if (!logger.isDebugEnabled() || !(ev instanceof CiscoCallEv)) {
            return;
        }
        JsonObject eventJson = getJson(ev, EVENT_TYPE);
        JsonObject getCallJson = getJson(ev.getCall());
        eventJson.put("getCall", getCallJson);

        // getJson returns an empty JsonObject for a null call, so a missing final, conferenced or
        // transferred call shows as {} rather than being left out.
        if (ev instanceof CiscoConferenceStartEv) {
            CiscoConferenceStartEv conferenceStartEv = (CiscoConferenceStartEv) ev;
            JsonObject getFinalCallJson = getJson(conferenceStartEv.getFinalCall());
            JsonObject getConferencedCallJson = getJson(conferenceStartEv.getConferencedCall());
            eventJson.put("getFinalCall", getFinalCallJson);
            eventJson.put("getConferencedCall", getConferencedCallJson);
        } else if (ev instanceof CiscoTransferEndEv) {
            CiscoTransferEndEv ciscoTransferEndEv = (CiscoTransferEndEv) ev;
            JsonObject getFinalCallJson = getJson(ciscoTransferEndEv.getFinalCall());
            JsonObject getTransferredCallJson = getJson(ciscoTransferEndEv.getTransferredCall());
            eventJson.put("getFinalCall", getFinalCallJson);
            eventJson.put("getTransferredCall", getTransferredCallJson);
        }

        logger.debug(eventJson.toString());
    }

    private JsonObject getJson(Call call) {
        return getJson(call, CALL_TYPE);
    }

    /**
     * A null object yields an empty JsonObject with no type, extension or class. The three
     * instanceof checks are independent, so an object matching more than one of them gets every
     * matching formatted field.
     */
    private JsonObject getJson(Object object, String type) {
        JsonObject root = new JsonObject();
        if (object == null) {
            return root;
        }
        root.put("type", type);
        root.put("extension", extension);
        root.put("class", object.getClass().getSimpleName());
        JsonObject callJson = new JsonObject();
        try {
            Map<String, String> callProperties = BeanUtils.describe(object);
            for (Map.Entry<String, String> entry : callProperties.entrySet()) {
                callJson.put(entry.getKey(), entry.getValue());
            }
            if (object instanceof CiscoCall) {
                fillConnectionsForCall((CiscoCall) object, callJson);
            }
            if (object instanceof ConnEv) {
                fillConnectionForConnEv((ConnEv) object, callJson);
            }
            if (object instanceof TermConnEv) {
                fillConnectionForTermConnEv((TermConnEv) object, callJson);
            }
            // "object" is attached only after the bean description and every formatting step
            // succeed.
            root.put("object", callJson);
        } catch (Exception e) {
            logger.warn("Failed to log raw cisco object.", e);
        }
        return root;
    }

    /**
     * A null terminal connection leaves "formattedTerminalConnection" unset instead of writing an
     * empty string.
     */
    private void fillConnectionForTermConnEv(TermConnEv termConnEv, JsonObject callJson) {
        TerminalConnection terminalConnection = termConnEv.getTerminalConnection();
        if (terminalConnection == null) {
            return;
        }
        final String formattedConnection = getFormattedConnection(terminalConnection.getConnection());
        callJson.put("formattedTerminalConnection", formattedConnection);
    }

    private void fillConnectionForConnEv(ConnEv connEv, JsonObject callJson) {
        String formattedConnection = getFormattedConnection(connEv.getConnection());
        callJson.put("formattedConnection", formattedConnection);
    }

    /**
     * An address "1001" with connection ID 5 formats as "1001-5". A null connection gives "". A
     * connection that is not a CiscoConnection throws here, and getJson catches the exception.
     */
    private String getFormattedConnection(Connection connection) {
        if (connection == null) {
            return "";
        }
        return String.format("%s-%d", CiscoCallUtils.getAddress(connection), ((CiscoConnection) connection).getConnectionID().intValue());
    }

    /**
     * Connections are joined with commas, for example "1001-5,1002-6", and an empty array stores
     * "". A null array returns early, which leaves out both "formattedConnections" and the
     * consult-call field.
     */
    private void fillConnectionsForCall(CiscoCall ciscoCall, JsonObject callJson) {
        Collection<String> formattedConnections = new ArrayList<>();
        Connection[] connections = ciscoCall.getConnections();
        if (connections == null) {
            return;
        }

        for (Connection connection: connections) {
            formattedConnections.add(getFormattedConnection(connection));
        }
        callJson.put("formattedConnections", String.join(",", formattedConnections));
        // Consult calls also record the connection behind their consulting terminal connection,
        // when there is one.
        if (ciscoCall instanceof CiscoConsultCall) {
            CiscoConsultCall ciscoConsultCall = (CiscoConsultCall) ciscoCall;
            if (ciscoConsultCall.getConsultingTerminalConnection() == null)
                return;

            Connection ciscoConnection = ciscoConsultCall.getConsultingTerminalConnection().getConnection();
            callJson.put("formattedCiscoConsultCallConnection", getFormattedConnection(ciscoConnection));
        }
    }
}
