/*
 * Builds XML request bodies for a CM API application session as plain strings and pulls single
 * values out of XML responses by text search rather than an XML parser. Credentials, switch name
 * and call server IP come from the connector parameters; the instance ID and session timings come
 * from the application configuration with defaults. The stop and refresh messages take a session
 * ID, as parseSessionId reads it from a start-session response. Device IDs, monitor IDs and agent
 * data are read from their responses the same way.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.MainVerticle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMApiXmlMessages {
	private static final Logger logger = LoggerFactory.getLogger(CMApiXmlMessages.class);
	private final String cmapiUsername;
    private final String cmapiPassword;
    private final String callSwitchName;
    private final String callServerIp;
    private final String tccInstanceId;
    private final String sessionCleanupDelay;
    private final String requestedSessionDuration;
    private final String sessionRefreshDuration;

	public CMApiXmlMessages(CmapiConnectorParameters cmapiConnectorParameters) {
        this.cmapiUsername = cmapiConnectorParameters.getUsername();
        this.cmapiPassword = cmapiConnectorParameters.getPassword();
        this.callSwitchName = cmapiConnectorParameters.getcSwitchName();
        this.callServerIp = cmapiConnectorParameters.getCallServerIp();
        this.tccInstanceId = MainVerticle.appConfig.getString("app.instanceid", "");
        // The three session timings are kept as strings and written into the XML verbatim;
        // defaults are 180 for both durations and 1 for the cleanup delay.
        this.sessionRefreshDuration = MainVerticle.appConfig.getString("avayaaes.agentstatus.session.refresh.duration", "180");
        this.sessionCleanupDelay = MainVerticle.appConfig.getString("avayaaes.agentstatus.session.cleanup.delay", "1");
        this.requestedSessionDuration = MainVerticle.appConfig.getString("avayaaes.agentstatus.requested.session.duration", "180");
    }


	/**
	 * The element name is matched without its opening '<', so the cut lands inside the opening
	 * tag: for "...<sessionID>ABC</sessionID>" the text starts at "sessionID>", '>' is at 9 so the
	 * value starts at 10, and the first '<' at 13 gives "ABC". A start response lacking the
	 * element makes substring throw StringIndexOutOfBoundsException.
	 */
	public String parseSessionId(String response) {
		if(response != null && response.contains("<StartApplicationSessionPosResponse")) {
			response = response.substring(response.indexOf("sessionID>"));
			int startIndex = response.indexOf('>') + 1;
			int endIndex = response.indexOf('<');
			response = response.substring(startIndex, endIndex);
			logger.info("Session ID: " + response);
			return response;
		}
		return null;
	}

	public String parseDeviceId(String response) {
		if(response != null && response.contains("<GetDeviceIdResponse")) {
			// Cutting one past "<device" and then taking the next '>' skips any attributes on the
			// opening tag, so "<device typeOfNumber=\"other\">D1</device>" yields "D1".
			response = response.substring(response.indexOf("<device") + 1);
			int startIndex = response.indexOf('>') + 1;
			int endIndex = response.indexOf('<');
			response = response.substring(startIndex, endIndex);
			logger.info("Device ID: " + response);
			return response;
		}
		return null;
	}

	public String parseAgentState(String response) {
		if(response != null && response.contains("<agentState>")) {
			// Dropping one character leaves "agentState>" at the front, so the next '>' ends that
			// tag and the value runs to the following '<'.
			response = response.substring(response.indexOf("<agentState>") + 1);
			int startIndex = response.indexOf('>') + 1;
			int endIndex = response.indexOf('<');
			response = response.substring(startIndex, endIndex);
			return response;
		}
		return null;
	}

	public String parseAgentReasonCode(String response) {
		if(response != null && response.contains("reasonCode>")) {
			// Same cut as the agent state parser; the first occurrence of reasonCode> decides, so
			// a namespace prefix on the tag does not matter.
			response = response.substring(response.indexOf("reasonCode>") + 1);
			int startIndex = response.indexOf('>') + 1;
			int endIndex = response.indexOf('<');
			response = response.substring(startIndex, endIndex);
			return response;
		}
		return null;
	}

	public String parseAgentTalkState(String response) {
		String talkState = "talkState>";
		if(response != null && response.contains(talkState)) {
			response = response.substring(response.indexOf(talkState) + 1);
			int startIndex = response.indexOf('>') + 1;
			int endIndex = response.indexOf('<');
			response = response.substring(startIndex, endIndex);
			return response;
		}
		return null;
	}

	/**
	 * Returns -1 when the response is not a MonitorStartResponse; a non-numeric cross-reference
	 * value makes Integer.parseInt throw NumberFormatException.
	 */
	public int parseMonitorId(String response) {
		if(response != null && response.contains("<MonitorStartResponse")) {
			response = response.substring(response.indexOf("monitorCrossRefID>"));
			int startIndex = response.indexOf('>') + 1;
			int endIndex = response.indexOf('<');
			response = response.substring(startIndex, endIndex);
			logger.info("MonitorCrossRefID: " + response);
			return Integer.parseInt(response);
		}
		return -1;
	}

	/**
	 * Logs in with the configured user name and password and asks for the requested session
	 * duration and cleanup delay. The application ID is a fixed prefix joined to the instance ID,
	 * which is empty when app.instanceid is unset.
	 */
	public String getStartAppSession() {
		StringBuffer message = new StringBuffer();
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		.append("<StartApplicationSession xmlns=\"http://www.ecma-international.org/standards/ecma-354/appl_session\">")
			.append("<applicationInfo>")
				.append("<applicationID>Tenfold-").append(tccInstanceId).append("</applicationID>")
				.append("<applicationSpecificInfo>")
					.append("<ns1:SessionLoginInfo ")
					.append("xmlns:ns1=\"http://www.avaya.com/csta\" ")
					.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
					.append("xsi:type=\"ns1:SessionLoginInfo\">")
						.append("<ns1:userName>").append(cmapiUsername) .append("</ns1:userName>")
						.append("<ns1:password>").append(cmapiPassword).append("</ns1:password>")
						.append("<ns1:sessionCleanupDelay>").append(sessionCleanupDelay).append("</ns1:sessionCleanupDelay>")
				    .append("</ns1:SessionLoginInfo>")
				.append("</applicationSpecificInfo>")
			.append("</applicationInfo>")
			.append("<requestedProtocolVersions>")
				.append("<protocolVersion>http://www.ecma-international.org/standards/ecma-323/csta/ed3/priv3</protocolVersion>")
			.append("</requestedProtocolVersions>")
			.append("<requestedSessionDuration>").append(requestedSessionDuration).append("</requestedSessionDuration>")
		.append("</StartApplicationSession>");
		return message.toString();
	}

	/**
	 * Ends the session with the normal end reason.
	 */
	public String getStopAppSession(String sessionId) {
		StringBuffer message = new StringBuffer();
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		.append("<StopApplicationSession xmlns=\"http://www.ecma-international.org/standards/ecma-354/appl_session\">")
			.append("<sessionID>").append(sessionId).append("</sessionID>")
			.append("<sessionEndReason>")
				.append("<definedEndReason>normal</definedEndReason>")
			.append("</sessionEndReason>")
		.append("</StopApplicationSession>");
		return message.toString();
	}

	/**
	 * Extends an open session by the refresh duration, which is configured apart from the initial
	 * requested duration.
	 */
	public String getRefreshSessionMessage(String sessionId) {
		StringBuffer message = new StringBuffer();
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		.append("<ResetApplicationSessionTimer xmlns=\"http://www.ecma-international.org/standards/ecma-354/appl_session\">")
			.append("<sessionID>").append(sessionId).append("</sessionID>")
			.append("<requestedSessionDuration>").append(sessionRefreshDuration).append("</requestedSessionDuration>")
		.append("</ResetApplicationSessionTimer>");
		return message.toString();
	}

	public String getGetDeviceIdMessage(String extension) {
		StringBuffer message = new StringBuffer();
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		.append("<GetDeviceId xmlns=\"http://www.avaya.com/csta\">")
			.append("<switchName>").append(callServerIp).append("</switchName>")
			.append("<extension>").append(extension).append("</extension>")
		.append("</GetDeviceId>");
		return message.toString();
	}

	public String getAgentState(String agentID) {
		// The device is addressed by agent ID, switch name and server with a trailing 0: agent
		// 1234 on switch S at server H gives "1234:S:H:0".
		String deviceID = agentID + ":" + callSwitchName + ":" + callServerIp + ":0";
		StringBuffer message = new StringBuffer();
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
							"<GetAgentState xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\r\n" + 
								"\t<device typeOfNumber=\"other\" mediaClass=\"voice\" bitRate=\"constant\">" + deviceID + "</device>\r\n" + 
							"</GetAgentState>");
		return message.toString();
	}
}
