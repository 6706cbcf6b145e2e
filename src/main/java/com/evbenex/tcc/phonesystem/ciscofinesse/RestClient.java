/*
 * Talks to a contact-centre server's REST API under /finesse/api, turning its XML replies into Ccm
 * user, extension and status objects and sending XML payloads that change agent state and control
 * calls. Every HTTP request goes through get, post, put or delete, which build the URL from the
 * url field, use basic auth and parse response bodies with XmppXmlParser. Read methods call get
 * and walk the returned DOM with XmlUtilities. Most call-control methods take the dialog id from
 * the call handle and, when it is empty, look it up again through getDialogId before putting a
 * Dialog payload. The userInfo map, keyed by extension, is shared with whoever supplied it and
 * provides stored credentials for conferencing and status lookups.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.google.gson.Gson;
import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.SystemInfo;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.Contact;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.PhoneBook;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.XmlUtilities;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppXmlParser;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import kong.unirest.HttpResponse;
import kong.unirest.HttpStatus;
import kong.unirest.Unirest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds one server base URL plus fallback credentials. Its methods are not synchronized, and
 * getUserStatus briefly rewrites the credential fields, so concurrent use of one instance can see
 * them swapped.
 */
public class RestClient {

	private static final Logger logger = LoggerFactory.getLogger(RestClient.class);
	/**
	 * Fallback credentials used by put and delete only when their own username or password
	 * argument is null; get and post always authenticate with the passed Ccm.User.
	 */
	private String username;
	private char[] password;
	private String url;									//Cisco Finesse URL
	private String environmentType = "";			// environment type of the Finesse server

	/**
	 * Maps an extension number to the user whose credentials conferenceUCCXwithTakeAction and
	 * getUserStatus borrow; a missing entry makes those methods fail on a null user.
	 */
	private HashMap<String,Ccm.User> userInfo = new HashMap<String,Ccm.User>();	// hashmap of the Cisco Finesse Users, extension number and Tenfold User
	/**
	 * Only stored and returned through its getter and setter; no request in this class reads it.
	 */
	private String dialledNumber = "";
	
	/**
	 * Stores the passed map itself, not a copy, so saveTenfoldUserInfo and removeUserInfo change
	 * the caller's map too.
	 */
	public RestClient(String url, String username, char[] password, String environmentType, HashMap <String,Ccm.User> usersInfo) {
		this.url= url;
		setUsername(username);
		setPassword(password);
		this.environmentType = environmentType;
		this.userInfo = usersInfo;
	}

	/**
	 * Leaves username, password and userInfo at their defaults; put and delete then need explicit
	 * credentials, because a null password argument with a null password field makes new String
	 * throw NullPointerException.
	 */
	public RestClient(String url) {
		this.url = url;
	}

	public String getEnvironmentType() {
		return this.environmentType;
	}

	/**
	 * Returns the id of the last Dialog element with a non-empty id, or an empty string when there
	 * is none. Example: dialogs with ids A then B give B. Many call-control methods use this as
	 * their fallback when the call handle carries no id.
	 */
	public String getDialogId(Ccm.User user) throws IOException,SAXException, ParserConfigurationException {
		String id = "";
		Document document = get(user,"User/"+user.getUsername()+"/Dialogs");
		NodeList nodeList = document.getElementsByTagName("Dialog");		
		for (Element el : XmlUtilities.iterable(nodeList)) {
			String dialogId = XmlUtilities.getValue(el, "id");
			String state = XmlUtilities.getValue(el,"state");
			logger.info("dialogId: {}", dialogId);
			logger.info("state: {}", state);			
			if (dialogId != null && !dialogId.isEmpty()) {
				id = dialogId;
			}			
		}		
		logger.debug("getDialogId() returning id: {}", id);
        return id;
	}
	
	/**
	 * Same scan as getDialogId but over secondaryId. Because dialogId is declared outside the
	 * loop, an element whose secondaryId read throws keeps the previous element's value, so that
	 * value can be picked up again.
	 */
	public String getSecondaryDialogId(Ccm.User user) throws IOException,SAXException, ParserConfigurationException {
		String id = "";
		String dialogId = "";
		Document document = get(user,"User/"+user.getUsername()+"/Dialogs");
		NodeList nodeList = document.getElementsByTagName("Dialog");		
		for (Element el : XmlUtilities.iterable(nodeList)) {
			try {
				dialogId = XmlUtilities.getValue(el, "secondaryId");
			} catch (Exception ex) {
				logger.debug("There is no secondaryId. Returning empty string. ");
				
			}			 
			String state = XmlUtilities.getValue(el,"state");
			logger.info("dialogId: {}", dialogId);
			logger.info("state: {}", state);			
			if (dialogId != null && !dialogId.isEmpty()) {
				id = dialogId;
			}			
		}		
		logger.debug("getSecondaryDialogId() returning id: {}", id);		 
		return id;
	}	
	
	/**
	 * Maps each queue name to the last path segment of its uri; a repeated name keeps only the
	 * later queue id.
	 */
	public Map<String, String> getListOfQueuesForUser(Ccm.User user)throws IOException,SAXException, ParserConfigurationException {
		Map<String, String> listOfQueues = new HashMap<String, String>();
		Document document = get(user,"User/"+user.getUsername()+"/Queues");
		NodeList nodeList = document.getElementsByTagName("Queue");
		for (Element el : XmlUtilities.iterable(nodeList)) {
			String name = XmlUtilities.getValue(el, "name");
			String uri = XmlUtilities.getValue(el, "uri");
			// Example: a uri ending in Queue/7 gives 7. A uri with no slash gives lastIndexOf -1,
			// so the whole uri is kept; a null uri makes substring throw.
			String queueId = uri.substring(uri.lastIndexOf("/")+1);
			listOfQueues.put(name,queueId);
			logger.info("Queue name: {}, id {} ",name,queueId);			
		}		
		return listOfQueues;
	}
	
	/**
	 * Collects the counters of the statistics element into string values keyed by counter name.
	 */
	public Map<String, String> getStatsForQueueId(Ccm.User user, String queueId)throws IOException,SAXException, ParserConfigurationException {
		Map<String, String> statsForQueue = new HashMap<String, String>();		
		Document document = get(user,"User/"+queueId);
		NodeList stats = document.getElementsByTagName("statistics");
		// Each statistics element writes the same keys, so with several elements the map ends up
		// holding the last one's values.
		for (Element el : XmlUtilities.iterable(stats)) {
	    	String callsInQueue = XmlUtilities.getValue(el,"callsInQueue");
	    	String startTimeOfLongestCallInQueue = XmlUtilities.getValue(el,"startTimeOfLongestCallInQueue");
			String agentsReady = XmlUtilities.getValue(el,"agentsReady");
			String agentsNotReady = XmlUtilities.getValue(el,"agentsNotReady");
			String agentsBusyOther = XmlUtilities.getValue(el,"agentsBusyOther");
			String agentsLoggedOn = XmlUtilities.getValue(el,"agentsLoggedOn");
			String agentsTalkingInbound = XmlUtilities.getValue(el,"agentsTalkingInbound");
			String agentsTalkingOutbound = XmlUtilities.getValue(el,"agentsTalkingOutbound");
			String agentsTalkingInternal = XmlUtilities.getValue(el,"agentsTalkingInternal");
			String agentsWrapUpNotReady = XmlUtilities.getValue(el,"agentsWrapUpNotReady");
			String agentsWrapUpReady = XmlUtilities.getValue(el,"agentsWrapUpReady");

			statsForQueue.put("queueId", queueId);
			statsForQueue.put("callsInQueue", callsInQueue);
			statsForQueue.put("startTimeOfLongestCallInQueue",startTimeOfLongestCallInQueue);
			statsForQueue.put("agentsReady",agentsReady);
			statsForQueue.put("agentsNotReady",agentsNotReady);
			statsForQueue.put("agentsBusyOther",agentsBusyOther);
			statsForQueue.put("agentsLoggedOn",agentsLoggedOn);
			statsForQueue.put("",agentsTalkingInbound);
			statsForQueue.put("agentsTalkingOutbound",agentsTalkingOutbound);
			statsForQueue.put("agentsTalkingInternal",agentsTalkingInternal);
			statsForQueue.put("agentsWrapUpNotReady",agentsWrapUpNotReady);
			statsForQueue.put("agentsWrapUpNotReady",agentsWrapUpNotReady);			
			statsForQueue.put("agentsWrapUpReady",agentsWrapUpReady);
			logger.info("Stats for queueId: {} callsInQueue {} startTimeOfLongestCallInQueue {} agentsReady {} agentsNotReady {} agentsBusyOther {} agentsLoggedOn {} agentsTalkingInbound {} agentsTalkingOutbound {} agentsTalkingInternal {} agentsWrapUpNotReady {} agentsWrapUpReady {}"
					,queueId,callsInQueue,startTimeOfLongestCallInQueue,agentsReady,agentsNotReady,agentsBusyOther,agentsLoggedOn,agentsTalkingInbound,agentsTalkingOutbound,agentsTalkingInternal,agentsWrapUpNotReady,agentsWrapUpNotReady,agentsWrapUpReady);
		}		
		return statsForQueue;
	}
		
	/**
	 * Asks for the user's reason codes in the category given by status, upper-cased, and maps each
	 * label to its reason code id. setUserStatus uses this map to turn a label into the id the
	 * server expects.
	 */
	public HashMap<String, String> getUsersReasonCodeForStatus(Ccm.User user, String status) throws IOException,SAXException, ParserConfigurationException {		
		HashMap<String, String> reasonCodes = new HashMap<String, String>();
		Document document = get(user,"User/"+user.getUsername()+"/ReasonCodes?category="+status.toUpperCase());
		NodeList nodeList = document.getElementsByTagName("ReasonCode");
		String reasonCode = "";
        for (Element el : XmlUtilities.iterable(nodeList)) {
        	String category = XmlUtilities.getValue(el, "category");
        	String label = XmlUtilities.getValue(el, "label");
        	String uri = XmlUtilities.getValue(el, "uri");
        	// The id is the last path segment of the uri. Example: a uri ending in ReasonCode/12
        	// with label Lunch stores Lunch to 12. A later element with the same label overwrites
        	// the earlier id.
        	reasonCode = uri.substring(uri.lastIndexOf("/")+1);
            logger.info("category: {}",category);
            logger.info("label: {}, reasonCode: {}", label,reasonCode);
            if (reasonCode!="") {
            	reasonCodes.put(label, reasonCode);            	
            }
        }
		return reasonCodes;		
	}
	

	/**
	 * Same request and parsing as getUsersReasonCodeForStatus, but the loop stops after the first
	 * ReasonCode, so the map holds at most one entry.
	 */
	public HashMap<String, String> getUserNotReadyStatusesUserAPI(Ccm.User user, String status) throws IOException,SAXException, ParserConfigurationException {
		HashMap<String, String> reasonCodes = new HashMap<String, String>();
		Document document = get(user,"User/"+user.getUsername()+"/ReasonCodes?category="+status.toUpperCase());
		NodeList nodeList = document.getElementsByTagName("ReasonCode");
		String reasonCode = "";
        for (Element el : XmlUtilities.iterable(nodeList)) {
        	String category = XmlUtilities.getValue(el, "category");
        	String label = XmlUtilities.getValue(el, "label");
        	String uri = XmlUtilities.getValue(el, "uri");
        	reasonCode = uri.substring(uri.lastIndexOf("/")+1);
            logger.info("category: {}",category);
            logger.info("label: {}, reasonCode: {}", label,reasonCode);
            if (reasonCode!="") {
            	reasonCodes.put(label, reasonCode);            	
            }
            // Ends the loop unconditionally, so elements after the first are never read.
            break;
        }
		return reasonCodes;
	}
	
	/**
	 * Picks the last dialog whose state is INITIATED or ALERTING, matched case-insensitively;
	 * dialogs in any other state are ignored. Returns an empty string if none match.
	 */
	public String getDialogIdForAnswerCall(Ccm.User user) throws IOException,SAXException, ParserConfigurationException {
		String id = "";
		Document document = get(user,"User/"+user.getUsername()+"/Dialogs");
		NodeList nodeList = document.getElementsByTagName("Dialog");		
		for (Element el : XmlUtilities.iterable(nodeList)) {
			String dialogId = XmlUtilities.getValue(el, "id");
			String state = XmlUtilities.getValue(el,"state");
			logger.info("dialogId: {}", dialogId);
			logger.info("state: {}", state);			
			if (dialogId != null && !dialogId.isEmpty() && (state.equalsIgnoreCase("INITIATED") || state.equalsIgnoreCase("ALERTING")) ) {
				id = dialogId;
			}			
		}		
        return id;

	}
	
	/**
	 * Uses the same selection rule as getDialogIdForAnswerCall: the last dialog in INITIATED or
	 * ALERTING state, or an empty string.
	 */
	public String getDialogIdForConferenceCall(Ccm.User user) throws IOException,SAXException, ParserConfigurationException {		
		String id = "";
		Document document = get(user,"User/"+user.getUsername()+"/Dialogs");
		NodeList nodeList = document.getElementsByTagName("Dialog");		
		for (Element el : XmlUtilities.iterable(nodeList)) {
			String dialogId = XmlUtilities.getValue(el, "id");
			String state = XmlUtilities.getValue(el,"state");
			logger.info("dialogId: {}", dialogId);
			logger.info("state: {}", state);			
			if (dialogId != null && !dialogId.isEmpty() && (state.equalsIgnoreCase("INITIATED") || state.equalsIgnoreCase("ALERTING")) ) {
				id = dialogId;
			}			
		}		
        return id;
	}
	
	/**
	 * Counts every Dialog element in the user's Dialogs response, whatever its state; an empty
	 * list gives 0.
	 */
	public int getDialogCount(Ccm.User user) throws IOException,SAXException, ParserConfigurationException {		
		int count = 0;
		Document document = get(user,"User/"+user.getUsername()+"/Dialogs");
		NodeList nodeList = document.getElementsByTagName("Dialog");				
		count = nodeList.getLength();			
		logger.info("getDialogCount(): Dialog elements : {}", count);			
		
        return count;
	}
	
	/**
	 * Builds users keyed by extension from the Users list, with id set to loginId and the state as
	 * status. Users without an extension are skipped, and two users sharing an extension leave
	 * only the later one in the map.
	 */
	public HashMap<String, Ccm.User> getUsersHashMap(Ccm.User auser) throws ParserConfigurationException, SAXException, IOException {
		HashMap<String,Ccm.User> users = new HashMap<String,Ccm.User>();
		Document document = get(auser,"Users");
		NodeList nodeList = document.getElementsByTagName("User");
        for (Element el : XmlUtilities.iterable(nodeList)) {						
			Ccm.User.Builder builder = Ccm.User.newBuilder();
			builder.setUsername(XmlUtilities.getValue(el, "loginName"));
			builder.setFirstName(XmlUtilities.getValue(el, "firstName"));
			builder.setLastName(XmlUtilities.getValue(el, "lastName"));
			Ccm.Extension.Builder extbuilder = Ccm.Extension.newBuilder();
			
			String number = XmlUtilities.getValue(el, "extension");
			// loginId of the Cisco user, stored as the user id in the map keyed by extension
			String loginId = XmlUtilities.getValue(el, "loginId");
			
			// Only users with a non-empty extension get an extension, status and id and are added;
			// others are built but dropped.
			if(number != null && !number.isEmpty()) {
				logger.info("Extension: {}, loginId: {}", number, loginId);
				
				extbuilder.setNumber(number);
				Ccm.Extension extension = extbuilder.build();
				builder.addExtensions(extension);
				Ccm.UserStatus.Builder statusBuilder = Ccm.UserStatus.newBuilder();
				statusBuilder.setStatus(XmlUtilities.getValue(el, "state"));
				builder.setStatus(statusBuilder.build());
				builder.setId(XmlUtilities.getValue(el, "loginId"));
				Ccm.User user = builder.build();			
				users.put(number, user);
			}
			
		}
		return users;
	}
	
	/**
	 * Returns every user in the Users list, including those without an extension, with username,
	 * names, state and loginId but no extensions.
	 */
	public Collection<Ccm.User> getUsers(Ccm.User adminUser) throws Exception {
		Collection<Ccm.User> users = new ArrayList<>();
		Document document = get(adminUser,"Users");
		NodeList nodeList = document.getElementsByTagName("User");
        for (Element el : XmlUtilities.iterable(nodeList)) {						
			Ccm.User.Builder builder = Ccm.User.newBuilder();
			builder.setUsername(XmlUtilities.getValue(el, "loginName"));
			builder.setFirstName(XmlUtilities.getValue(el, "firstName"));
			builder.setLastName(XmlUtilities.getValue(el, "lastName"));		 			
			Ccm.UserStatus.Builder statusBuilder = Ccm.UserStatus.newBuilder();
			statusBuilder.setStatus(XmlUtilities.getValue(el, "state"));
			builder.setStatus(statusBuilder.build());
			builder.setId(XmlUtilities.getValue(el, "loginId"));
			Ccm.User user = builder.build();
			users.add(user);
		}
		return users;		
	}
	
	/**
	 * Each agent in the team response carries only loginId as id and state as status; usernames
	 * and extensions are left unset.
	 */
	public Collection<Ccm.User> getAgentsWithStatusForTeamId (String teamId, Ccm.User supervisor)throws IOException,SAXException, ParserConfigurationException {
		Collection<Ccm.User> agents = new ArrayList<>();
		Document document = get(supervisor,"Team/"+teamId);
		NodeList nodeList = document.getElementsByTagName("User");
        for (Element el : XmlUtilities.iterable(nodeList)) {
			Ccm.User.Builder builder = Ccm.User.newBuilder();
			builder.setStatus(Ccm.UserStatus.newBuilder().setStatus(XmlUtilities.getValue(el, "state")).build());
			builder.setId(XmlUtilities.getValue(el, "loginId"));
			Ccm.User user = builder.build();
			agents.add(user);
		}
		return agents;				
	}
	
	/**
	 * Reads the child nodes of the first roles element in the user's record and returns true as
	 * soon as one role element's text equals Supervisor, ignoring case. The response must contain
	 * a roles element, since roles.item(0) is used directly.
	 */
	public boolean isThisUserAsupervisor(Ccm.User user, String username)throws IOException,SAXException, ParserConfigurationException {
		boolean isSupervisor = false;
		Document document = get(user,"User/"+username);
		NodeList roles = document.getElementsByTagName("roles");
		logger.info("There are {} nodes under roles",roles.item(0).getChildNodes().getLength());
			
		int roleNodeCount = roles.item(0).getChildNodes().getLength();
		
		for(int i = 0; i < roleNodeCount; i++) {
			// Text and whitespace child nodes have names other than role, so only role elements
			// reach the value check.
			if (null != roles.item(0).getChildNodes().item(i).getNodeName() && roles.item(0).getChildNodes().item(i).getNodeName().equalsIgnoreCase("role")) {
				logger.info("Node {} has the role of {}",i,roles.item(0).getChildNodes().item(i).getFirstChild().getNodeValue());
				if (roles.item(0).getChildNodes().item(i).getFirstChild().getNodeValue().equalsIgnoreCase("Supervisor")) {
					isSupervisor = true;
					break;
				}
			}
		}		
		return isSupervisor;
	}
	
	/**
	 * Returns the id of the last teams element with a non-empty id, or an empty string when there
	 * is none.
	 */
	public String getTeamIdForAgent(Ccm.User user, String username) throws IOException,SAXException, ParserConfigurationException {
		String id = "";
		Document document = get(user,"User/"+username);
		NodeList nodeList = document.getElementsByTagName("teams");
		for (Element el : XmlUtilities.iterable(nodeList)) {
			String teamId = XmlUtilities.getValue(el, "id");
			String name = XmlUtilities.getValue(el,"name");
			logger.info("teamId: {}", teamId);
			logger.info("name: {}", name);			
			if (teamId != null && !teamId.isEmpty()) {
				id = teamId;
			}			
		}		
        return id;
	}
	
	/**
	 * Returns one Extension per user with a non-empty extension; two users sharing a number
	 * produce two equal entries, since a list keeps duplicates.
	 */
	public Collection<Ccm.Extension> getExtensions(Ccm.User user) throws Exception {
		Collection<Ccm.Extension> extensions = new ArrayList<>();
		Document document = get(user, "Users");
		NodeList nodeList = document.getElementsByTagName("User");
        for (Element el : XmlUtilities.iterable(nodeList)) {
			String number = XmlUtilities.getValue(el, "extension");
			if(number != null && !number.isEmpty()) {
				Ccm.Extension.Builder builder = Ccm.Extension.newBuilder();

				logger.info("Extension: {}", number);
				builder.setNumber(number);
				Ccm.Extension extension = builder.build();
				extensions.add(extension);
			}		
			
		}
		return extensions;
	}
	
	/**
	 * Maps extension to loginId for every user with a non-empty extension; a shared extension
	 * keeps the later user's loginId.
	 */
	public HashMap<String,String> getExtensionsForUsers(Ccm.User user) throws ParserConfigurationException, SAXException, IOException {
		HashMap<String,String> usersExtensions = new HashMap<String,String>();
		Document document = get(user,"Users");
		NodeList nodeList = document.getElementsByTagName("User");
		String number = "";
        for (Element el : XmlUtilities.iterable(nodeList)) {
			number = XmlUtilities.getValue(el, "extension");
			String loginId = XmlUtilities.getValue(el, "loginId");
			if(number != null && !number.isEmpty()) {
				logger.info("getExtensionsForUsers(): Extension: {} set for loginId {} ", number,loginId);
				usersExtensions.put(number, loginId);
			}		
			
		}
		return usersExtensions;
	}
	
	/**
	 * Logs the user in on the given extension by putting a LOGIN state. put throws
	 * WebApplicationException unless the server answers ACCEPTED, so the success log runs only
	 * after an accepted request.
	 */
	public void loginUser(String username, String password, String number) throws Exception {
		logger.info("Rest API Logging in user with: {} {}", username, number);
		String payload = "<User>" +
							 "   <state>LOGIN</state>" +
							 "   <extension>" + number + "</extension>" +
							 "</User>"; 
		
		put("User/" + username, payload, username, password);
		logger.info("RestClient API : loginUser() Successfully logged in user {}, payload {} ", username, payload);			
	}
	
	/**
	 * Builds the login payload through PayloadBuilder and authenticates with the user's own
	 * username and password.
	 */
	public void loginUser(Ccm.User user) throws ParserConfigurationException, SAXException, IOException {
		
		String username = user.getUsername();
		
		// Takes the first extension, so the user must carry at least one.
		String number = user.getExtensions(0).getNumber();
		logger.info("Rest API Logging in user with: {} {}", username, number);			
		put("User/" + username, PayloadBuilder.getLoginPayload(number), username, user.getPassword());		
		logger.info("RestClient API : loginUser() Successfully logged in user {} ", username);		
	}

	
	
	/**
	 * Logs the user out by putting the logout payload to User/ plus the user's id, with the
	 * username used as id when the id is empty.
	 */
	public void logoutUser(Ccm.User user, Ccm.User adminUser) {
		logger.info("Logout User {}", user.getUsername());
				
		String userName = user.getUsername();
		String userid = user.getId();
		String password = user.getPassword();
				
		// Example: id empty and username agent1 gives the path User/agent1.
		if(StringUtils.isEmpty(userid)) {
			userid = userName;
		}
		
		// A user with no password is logged out with the admin user's credentials.
		String authId = userid;
		if(StringUtils.isEmpty(password)) {
			password = adminUser.getPassword();
			authId = adminUser.getUsername();
		}
	
		logger.info("logoutUser() : id {}, user {}, extension {}",userid,userName,user.getExtensions(0).getNumber());
		// A rejected logout, which put reports as WebApplicationException, is logged and
		// swallowed; other exceptions from the request still reach the caller.
		try {			
			put("User/" + userid, PayloadBuilder.getLogoutPayload(), authId, password);
		} catch (javax.ws.rs.WebApplicationException exception) {
			//ignoring
			logger.warn("Ignoring WebApplicationException for logout");
		}
	}
	
	/**
	 * Starts a call by posting a MAKE_CALL dialog from the user's first extension to dialledNum.
	 * post throws unless the server answers ACCEPTED, and the parsed reply is discarded.
	 */
	public void originateCall(Ccm.User user, String dialledNum) throws IOException, SAXException, ParserConfigurationException {
		String extension = user.getExtensions(0).getNumber();
		String username = user.getUsername();
		logger.info("originateCall() : diallingNExt {}, dialledNum {}, username {}, payload: {} ",extension,dialledNum,user.getUsername(),getOriginatePayload(extension, dialledNum));
		post(user, "User/" + username + "/Dialogs", getOriginatePayload(extension, dialledNum));								
	}

	/**
	 * Maps a server state to the label used as the one default reason code when the server lists
	 * none. Example: NOT_READY gives Unavailable. READY has no case, so it takes the default
	 * branch, which logs an error and returns Available; a null status makes the switch throw.
	 */
	protected String convertStatusToDefaultReason(String status) {
		switch (status) {
		case "NOT_READY":
			
			return "Unavailable";
		
		case "LOGOUT":
			return "Offline";
			
		case "LOGIN":
			return "login";
			
		default :
			logger.error("Failed to find mapping of status to reason. Tenfold State: {}", status);
			return "Available";
		}
	}

	/**
	 * Maps server states to app-side status names; matching is case-sensitive and any other value,
	 * including upper-case LOGIN, gives an empty string. Example: NOT_READY gives Busy.
	 */
	public String convertCiscoStatusToTenfoldStatus(String status) {
		String tfStatus = "";
		switch (status) {
		case "NOT_READY":
			tfStatus = "Busy";
			break;
		case "READY":			
			tfStatus = "Available";
			break;
		case "LOGOUT":
			tfStatus = "Offline";
			break;
		case "login":
			tfStatus = "LOGIN";
			break;
		default :;
		}
		return tfStatus;
	}
	
	/**
	 * Detects the environment from the global reason code lists: if reading systemCode throws for
	 * any NOT_READY code, the env marker is returned and the LOGOUT list is not fetched; otherwise
	 * the LOGOUT list is checked the same way.
	 */
	public String checkReasonsCodes (Ccm.User user) throws IOException,SAXException, ParserConfigurationException {
		String env = ""; // stays empty unless the environment is detected as UCCX_11.5
		Document document = get(user,"ReasonCodes?category=NOT_READY");
		NodeList nodeList = null;
		boolean checkReasons = true;
		// A non-OK response makes get return null, so getElementsByTagName throws
		// NullPointerException here; the catch treats that the same as having no reason codes.
		try {
			nodeList = document.getElementsByTagName("ReasonCode");
		}catch (Exception e1) {
			logger.info("There is no ReasonCode for status NOT_READY. Skipping attempt to get details from response.");
			checkReasons = false;
		}
        
		if(checkReasons) {
	        // Boolean.valueOf(String) never throws, so any exception comes from reading the
	        // systemCode value.
	        for (Element el : XmlUtilities.iterable(nodeList)) {
	        	try {
		        	// fails when systemCode is missing from the reason code
		        	Boolean.valueOf(XmlUtilities.getValue(el, "systemCode"));
	        	}catch (Exception ex) {
	        		logger.info("Only UCCX_11.5 is missing systemCode from returned xml when getting reason codes. Setting env to UCCX_11.5");
	        		env = "UCCX_11.5";
	        	}        	
	        }
		}
        // Reset so a failure on the NOT_READY fetch does not stop the LOGOUT list from being read.
        checkReasons = true;
        if(env.equalsIgnoreCase("")) {
        	document = get(user,"ReasonCodes?category=LOGOUT");
			try {
				nodeList = document.getElementsByTagName("ReasonCode");
			}catch (Exception e1) {
				logger.info("There is no ReasonCode for status LOGOUT. Skipping attempt to get details from response.");
				checkReasons = false;
			}

        	if(checkReasons) {
		        for (Element el : XmlUtilities.iterable(nodeList)) {
		        	try {
		        		Boolean.valueOf(XmlUtilities.getValue(el, "systemCode"));
		        	}catch (Exception ex) {
		        		logger.info("Only UCCX_11.5 is missing systemCode from returned xml when getting reason codes. Setting env to UCCX_11.5");
		        		env = "UCCX_11.5";
		        	}        	
		        }        
        	}
        }    
        return env;
	}
	
	
	/**
	 * Lists the selectable reasons for a server state as UserStatus entries whose status is the
	 * app-side name and whose reason code is the label. Example: NOT_READY with no non-system
	 * codes gives one entry, Busy with reason Unavailable.
	 */
	public Collection<Ccm.UserStatus> getUserReasonCodesForStatus(Ccm.User user, String userStatus) throws IOException, SAXException, ParserConfigurationException {		
		ArrayList<Ccm.UserStatus> agentStatuses = new ArrayList<Ccm.UserStatus>();
							
		logger.info("getUserReasonCodesForStatus() called with user with status:status: ",user.getStatus().getStatus().toString());
		logger.info("getUserReasonCodesForStatus() called with user with status: ", user.getStatus().getStatus().toString());						
		// Fetches the global reason code list for the category, not the user-scoped one used by
		// getUsersReasonCodeForStatus.
		Document document = get(user,"ReasonCodes?category="+userStatus);
		
		boolean checkForReasons = true;
		NodeList nodeList = null;
		// As in checkReasonsCodes, a null document from a failed GET is caught here and handled as
		// no reason codes.
		try {
			nodeList = document.getElementsByTagName("ReasonCode");
		}catch (Exception ex) {
			logger.info("There are no reason codes set for user {}",user.getUsername());
			checkForReasons = false;
		}		 
		
        // Computed once, so every entry in the result carries the same app-side status; an
        // unmapped state gives an empty status.
        String status = convertCiscoStatusToTenfoldStatus(userStatus);

        
        if(checkForReasons) {
            for (Element el : XmlUtilities.iterable(nodeList)) {
            	// Starts at false, so a code whose systemCode cannot be read is treated as
            	// selectable.
            	Boolean systemCode = false;
            	try {
            		systemCode = Boolean.valueOf(XmlUtilities.getValue(el, "systemCode"));
            	} catch (Exception e) {
            		logger.info("systemCode is not provided for Not_Ready status reason codes. Considering this environment as UCCX_11.5");
            		logger.info("For UCCX_11.5 only non system codes are being returned. Using systemCode as false");
            	}
            	
            	if (!systemCode) {   // system reason codes are skipped
                	String label = XmlUtilities.getValue(el, "label");        	
                	agentStatuses.add(Ccm.UserStatus.newBuilder().setStatus(status).setReasonCode(label).build());
                	logger.info("getUserReasonCodesForStatus: Reason code {}, status {} ", label, status);
            	}
            }
        }
        
        // Setting at least one default reason code
        if(agentStatuses.isEmpty()) {
        	logger.info("getUserReasonCodesForStatus: Reason codes are not set for CFinesse status {}. Setting default reason code {} for Tenfold status {}",userStatus,convertStatusToDefaultReason(userStatus),status);
        	agentStatuses.add(Ccm.UserStatus.newBuilder().setStatus(status).setReasonCode(convertStatusToDefaultReason(userStatus)).build());		        	
        }
                
		return agentStatuses;
	}
	
	/**
	 * Answers a call by putting ANSWER with the user's first extension as target media address,
	 * authenticating as the user. When the handle has no id, the latest dialog from getDialogId is
	 * used instead.
	 */
	public void answerCall(Ccm.User user, CiscoFinesseCall callHandle) throws ParserConfigurationException, SAXException, IOException {
		logger.info("answerCall():caller User {}, Call {} ", user.getUsername(), new Gson().toJson(callHandle));
		
		String userName = user.getUsername();
	    String userid = user.getId();
        String number = user.getExtensions(0).getNumber();
	
		String callId = callHandle.getId();
		
		// StringUtils.isEmpty covers both null and empty ids.
		if(StringUtils.isEmpty(callId)) {
			callId = getDialogId(user);			
		} 
	
		logger.info("answerCall() : id {}, user {}, extension {} ",callId,userName,number);
		
		put("Dialog/" + callId, getPayload("ANSWER", number), userName, user.getPassword());			
	}
	
	/**
	 * Puts HOLD on the dialog, resolving an empty handle id through getDialogId the same way
	 * answerCall does.
	 */
	public void holdCall(Ccm.User user, CiscoFinesseCall callHandle) throws ParserConfigurationException, SAXException, IOException {
		logger.info("Hold Call :caller User {}, Call {} ", user.getUsername(), callHandle);
		
		String userName = user.getUsername();
	    String userid = user.getId();
        String number = user.getExtensions(0).getNumber();
	
		String callId = callHandle.getId();
		
		if(StringUtils.isEmpty(callId)) {
			callId = getDialogId(user);			
		} 	
	
		logger.info("Hold Call : id {}, user {}, extension {} ",callId,userName,number);
		
		put("Dialog/" + callId, getPayload("HOLD", number), userName, user.getPassword());			
	}
	
	
	/**
	 * Fills the requested action and target media address into a Dialog payload; answerCall,
	 * holdCall, retrieveCall and hangupCall differ only in the action.
	 */
	private String getPayload(String command, String number) {
		return String.format("<Dialog>" +
			     "   <requestedAction>%s</requestedAction>" +
			     "   <targetMediaAddress>%s</targetMediaAddress>" +
			     "</Dialog>", command, number);
	}
	
	
	/**
	 * Builds the MAKE_CALL body: fromAddress is the caller's extension and toAddress the dialled
	 * number.
	 */
	private String getOriginatePayload(String extension, String number) {
		return String.format("<Dialog>" +
			     "   <requestedAction>MAKE_CALL</requestedAction>" +
			     "   <fromAddress>%s</fromAddress>" +
			     "   <toAddress>%s</toAddress>" +
			     "</Dialog>", extension, number);
	}



	
	/**
	 * Puts RETRIEVE on the dialog to take a held call back, with the same empty-id fallback as
	 * holdCall.
	 */
	public void retrieveCall(Ccm.User user, CiscoFinesseCall callHandle) throws ParserConfigurationException, SAXException, IOException {
		logger.info("Retrieve Call:caller User {}, Call {} ", user.getUsername(), callHandle);
		
		String userName = user.getUsername();
		String userid = user.getId();
        String number = user.getExtensions(0).getNumber();
	
		String callId = callHandle.getId();
		
		if(StringUtils.isEmpty(callId)) {
			callId = getDialogId(user);			
		} 	
	
		logger.info("Retrieve Call : id {}, user {}, extension {} ",callId,userName,number);
		
		put("Dialog/" + callId, getPayload("RETRIEVE", number), userName, user.getPassword());			
	}

	
	/**
	 * Drops a call by trying each candidate dialog id in turn until one DROP is accepted.
	 * Candidates are the handle id, then the primary and secondary dialog ids fetched from the
	 * server, with empty ids and repeats left out.
	 */
	public void hangupCall(Ccm.User user,CiscoFinesseCall callHandle) throws ParserConfigurationException, SAXException, IOException {
		logger.info("hangupCall(): for User {}",user.getUsername());
		String userName = user.getUsername();
		String userid = user.getId();
        String number = user.getExtensions(0).getNumber();
        
        // A null handle leaves this empty, so only server-side dialog ids are tried.
        String callHandleId = "";
        if (callHandle != null) {
    		callHandleId = callHandle.getId();        	
        }
    	 
    	String callId = "";
    	String secondaryCallId = "";    
    	// These two lookups each issue their own GET, so the server is queried twice even when the
    	// handle already has an id.
    	callId = getDialogId(user);
		secondaryCallId = getSecondaryDialogId(user);
		
		// Example: handle id D1, primary D1 and secondary D2 give the list D1, D2; a failure on D1
		// moves on to D2.
		Collection<String> ids = new ArrayList<>();
		
		if (!callHandleId.equals("")) {
			ids.add(callHandleId);			
		}
		
		if ((!ids.contains(callId)) && (!callId.equalsIgnoreCase(""))){
			ids.add(callId);	
		}
		
		if ((!ids.contains(secondaryCallId)) && (!secondaryCallId.equalsIgnoreCase(""))){
			ids.add(secondaryCallId);	
		}
		
		// put throws unless the server answers ACCEPTED; the catch moves on to the next id, and
		// the break stops after the first accepted drop. If every id fails, nothing is thrown.
		for (String id : ids) {
			try {
				logger.info("Hangup Call : id {}, user {}, extension {} ",id,userName,number);
				logger.debug("Payload {}",getPayload("DROP", number));
				put("Dialog/" + id, getPayload("DROP", number), userName, user.getPassword());
				break;
			} catch (Throwable e) {
				logger.debug("Hangup call failed because of invalid callId {}. Retry using next dialogID if there is one. ", id);
			}	
		}
	}
	
	
	/**
	 * Maps app-side status names to server states, case-sensitive. Example: Busy gives NOT_READY.
	 * Any unmatched name is logged as an error and mapped to READY.
	 */
	protected String convertTenfoldStatusToCiscoFinesseStatus (String status) {
		switch (status) {
		  case "Busy":
			  return CiscoFinesseStatuses.Status.NOT_READY.toString();
		  case "Available":
			  return CiscoFinesseStatuses.Status.READY.toString();
		  case "Offline":
			  return CiscoFinesseStatuses.Status.LOGOUT.toString();
		  case "Login":
			  return CiscoFinesseStatuses.Status.LOGIN.toString();
		  default :
			  logger.error("Failed to find mapping of Tenfold Status for Finesse status. Finesse State: {}", status);
			  return CiscoFinesseStatuses.Status.READY.toString();
		}
	}
	
	/*
	 * Sets the user status without a reason code
	 */	
	public void setUserStatusNoReasonCode (Ccm.User user, String status) throws ParserConfigurationException, SAXException, IOException {
		// The status is upper-cased into a state-only payload and put to User/ plus the username,
		// authenticating as that user.
		String password = user.getPassword();
		String username = user.getUsername();
		
		String payload = "<User>" +
						 "   <state>"+status.toUpperCase()+"</state>" +
						 "</User>";
		logger.info("setUserStatusNoReasonCode() : new status {},   userid is {} , payload is: {}", status.toUpperCase(), username,payload);
		put("User/" + username, payload,  username, user.getPassword());
		
	}
	
	/**
	 * Sets the user's state from an app-side status plus an optional reason label. NOT_READY and
	 * LOGOUT need the label's reason code id when the server has codes for that category; READY is
	 * set without one.
	 */
	protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) throws ParserConfigurationException, SAXException, IOException{
		logger.debug("setUserStatus {}",status);
		
		String reasonCodeLabel = status.getReasonCode();
		// The result always comes from the enum's toString or its READY default, which decides
		// which branch below runs.
		String realStatus = convertTenfoldStatusToCiscoFinesseStatus(status.getStatus());
		
		if(realStatus.equalsIgnoreCase(null)) {
			logger.error("setUserStatus: UserStatus has null status");
		}
		
		// With a label: the label is looked up among the user's codes for the state. Example: Busy
		// with label Lunch and codes Lunch to 12 sends NOT_READY with reasonCodeId 12.
		if (!reasonCodeLabel.isEmpty() && !reasonCodeLabel.equalsIgnoreCase(null) && !reasonCodeLabel.equalsIgnoreCase("")) {
			if (realStatus.equalsIgnoreCase("NOT_READY") || realStatus.equalsIgnoreCase("NOTREADY")|| realStatus.equalsIgnoreCase("LOGOUT")){
				if (realStatus.equalsIgnoreCase("notready")) {
					realStatus="NOT_READY";
				}
				HashMap<String, String> reasonCodes = getUsersReasonCodeForStatus(user, realStatus.toUpperCase());
				// A label not found among existing codes only logs an error and sends nothing; the
				// state is changed without a code only when no codes exist at all.
				if (reasonCodes.size()>0) {
					if (reasonCodes.containsKey(reasonCodeLabel)) {
						logger.info("Setting reason code {}, for user {}",reasonCodes.get(reasonCodeLabel),user.getId());						
						setAgentStateWithReasonCode(user, realStatus, reasonCodes.get(reasonCodeLabel));						
					} else {
						logger.error("serUserStatus(): reason codes for status {} and user {} does not contain label {} ",realStatus, user.getUsername(), reasonCodeLabel );
					}	
				} else {
					logger.error("setUserStatus(): there are no reason codes set for user {}. Check Finesse Admin for configuration ",user.getUsername());
					logger.debug("serUserStatus(): setting status with no reason code");
					setUserStatusNoReasonCode(user, realStatus.toUpperCase());
				}				
			} else if (realStatus.equalsIgnoreCase("READY")) {
				// READY is set without a reason code
				setUserStatusNoReasonCode(user, realStatus.toUpperCase());
			}else {
				logger.error("serUserStatus(): status should be one of 'NOT_READY' OR 'LOGOUT' or 'READY'");
			}
		} else {
			// Without a label: if the server has codes for the state, only an error is logged and
			// no request is sent, since the server needs a reason code then; if it has none, the
			// state is set plain.
			if (realStatus.equalsIgnoreCase("NOT_READY") || realStatus.equalsIgnoreCase("NOTREADY")|| realStatus.equalsIgnoreCase("LOGOUT")){
				if (realStatus.equalsIgnoreCase("notready")) {
					realStatus="NOT_READY";
				}
				HashMap<String, String> reasonCodes = getUsersReasonCodeForStatus(user, realStatus.toUpperCase());
				if (reasonCodes.size()>0) {
					logger.error("User {} has reasons codes set in Finesse for status {} . In this case the API does not allow setting status without reason code. Reason code needs be provided from Tenfold App in form 'status:lable' as for example 'NOT_READY:lunch'.",user.getUsername(),realStatus);
				}  else {
					setUserStatusNoReasonCode(user, realStatus.toUpperCase());
				}				
			} else if (realStatus.equalsIgnoreCase("READY")) {
				// READY is set without a reason code
				setUserStatusNoReasonCode(user, realStatus.toUpperCase());
			}else {
				logger.error("serUserStatus(): there is no ':' in input but status should be one of 'READY', 'NOT_READY' OR 'LOGOUT'");
			}			
		}		
	}
	
	/**
	 * Puts a state together with a reason code id. The id, or the username when the id is empty,
	 * is used both in the URL path and as the basic-auth user.
	 */
	public void setAgentStateWithReasonCode(Ccm.User user, String status, String reasonCode) throws ParserConfigurationException, SAXException, IOException{				

		String userid = user.getId();
		String username = user.getUsername();
		
		if((userid.equalsIgnoreCase("")||(userid.isEmpty()))) {
			userid = username;
		} 
		
		String passwordCrt = user.getPassword();
		
		String payload =  "<User>" +  
						"   <state>"+status.toUpperCase()+"</state>" + 
						"   <reasonCodeId>"+reasonCode+"</reasonCodeId>" + 
						"</User>";
		logger.info("setAgentStateWithReasonCode() : status is {}, reasonCode is {}, userid is {} , payload is: {} ", status,reasonCode,userid,payload);
		put("User/" + userid, payload, userid, passwordCrt);		
	}
	
	/**
	 * Sends the consult request to every candidate dialog id, built the same way as in hangupCall.
	 * Unlike hangupCall there is no break, so the request goes to each candidate, not only the
	 * first that succeeds, and failures are only logged.
	 */
	public void consultCallOnly(Ccm.User user, CiscoFinesseCall callHandle, String extensionTo) throws ParserConfigurationException, SAXException, IOException {
		
		String username = user.getUsername();
        String number = user.getExtensions(0).getNumber();
        
        String callHandleId = "";
        if (callHandle != null) {
    		callHandleId = callHandle.getId();        	
        }
      	 
    	String callId = "";
    	String secondaryCallId = "";
    
    	callId = getDialogId(user);
		secondaryCallId = getSecondaryDialogId(user);
		
		Collection<String> ids = new ArrayList<>();
		
		if (!callHandleId.equals("")) {
			ids.add(callHandleId);			
		}
		
		if ((!ids.contains(callId)) && (!callId.equalsIgnoreCase(""))){
			ids.add(callId);	
		}
		
		if ((!ids.contains(secondaryCallId)) && (!secondaryCallId.equalsIgnoreCase(""))){
			ids.add(secondaryCallId);	
		}
		
		for (String id : ids) {
			try {
				logger.info("consultCallOnly() : id {}, user {}, extension {} ",id,username,number);
				logger.debug("Payload {}",PayloadBuilder.getConsultCallPayload(number, extensionTo));
				put("Dialog/" + id,  PayloadBuilder.getConsultCallPayload(number, extensionTo), username, user.getPassword());								
			} catch (Throwable e) {
				logger.debug("consultCallOnly failed because of invalid callId {}. Retry using next dialogID if there is one. ", id);
			}		
		}
	}
	
	/**
	 * Consults the target, waits seven seconds, then transfers with the blind-transfer payload
	 * from the user's first extension. Both requests go to the dialog id resolved here, since
	 * consultCall resolves its own id the same way.
	 */
	public void consultCallTransfer(Ccm.User user, CiscoFinesseCall callHandle, Ccm.Extension targetExtension) throws IOException, SAXException, ParserConfigurationException {
		logger.info("Consult Call Transfer caller User {}, Call {} ", user.getUsername(), callHandle);
		
		String userid = user.getUsername();
        String number = user.getExtensions(0).getNumber();
        
		String callId = callHandle.getId();

		if(StringUtils.isEmpty(callId)) {
			callId = getDialogId(user);			
		} 	
		
		logger.info("Consult Call Transfer: id {}, user {}, extension {}, Target extension: {} ",callId,userid,number,targetExtension);
		consultCall(user, callHandle, targetExtension);
		
        // The pause gives the consult call time to set up before the transfer is put; if the sleep
        // is interrupted, the transfer goes ahead at once.
        try {
			TimeUnit.SECONDS.sleep(7);
		} catch (InterruptedException e) {
			// do nothing
		}
		
		transferUCCXwithTakeAction(user, callId, targetExtension, number );
	}
	
	/**
	 * Completes a transfer after an earlier consult by putting the transfer payload on the
	 * resolved dialog id, from the user's first extension to the target number.
	 */
	public void transferAfterConsultCall(Ccm.User user, CiscoFinesseCall callHandle, Ccm.Extension targetExtension) throws ParserConfigurationException, SAXException, IOException {
		logger.info("Transfer after Consult Call caller User {}, Call {} ", user.getUsername(), callHandle);
		
		String userid = user.getUsername();
		String number = user.getExtensions(0).getNumber();
		
		String callId = callHandle.getId();
		
		if(StringUtils.isEmpty(callId)) {
			callId = getDialogId(user);			
		} 		
		logger.info("Transfer after Consult Call: id {}, user {}, extension {}, Target extension: {} ",callId,userid,number,targetExtension);
		logger.info("transferAfterConsultCall() : auth username is {}, userid is {} , dialogId is {} ", userid, userid,  callId);			
		put("Dialog/" + callId, PayloadBuilder.getTransferPayload(number,targetExtension.getNumber()), userid, user.getPassword());		
	}
	
	/**
	 * Puts the consult payload from the user's first extension to the target extension on the
	 * handle's dialog id or, if that is empty, the latest dialog id.
	 */
	public void consultCall(Ccm.User user, CiscoFinesseCall callHandle, Ccm.Extension targetExtension) throws ParserConfigurationException, SAXException, IOException {
		logger.info("Consult Call caller User {}, Call {} ", user.getUsername(), callHandle);

		String username = user.getUsername();
                		
		String number = user.getExtensions(0).getNumber();
		
		String callId = callHandle.getId();
		
		if(StringUtils.isEmpty(callId)) {
			callId = getDialogId(user);			
		} 		
		
		logger.info("Consult Call: id {}, user {}, extension {}, Target extension: {} ",callId,username,number,targetExtension);
		
		
		logger.info("consultCall() : auth username is {}, username is {} , dialogId is {}", username, username, callId);			
		put("Dialog/" + callId, PayloadBuilder.getConsultCallPayload(number,targetExtension.getNumber()), username, user.getPassword());		
		
		
	}
	
	/**
	 * Puts the blind-transfer payload from extensionFrom to the target's number on the given
	 * dialog id, authenticating as the user; it does no id lookup of its own.
	 */
	public void transferUCCXwithTakeAction(Ccm.User user, String callId, Ccm.Extension targetExtension, String extensionFrom ) throws ParserConfigurationException, SAXException, IOException {
				
		String userName = user.getUsername();
		
		logger.info("transferUCCXwithTakeAction: first param is <toAddress> = extensionTo: {}, second param is extentionFrom: {}",targetExtension, extensionFrom);		
		logger.info("transferUCCXwithTakeAction() : auth username is {}, dialogId is {} ", userName, callId);				
		
		put("Dialog/" + callId, PayloadBuilder.getBlindTransferPayload(extensionFrom,targetExtension.getNumber()), userName, user.getPassword());			
	}
	
	/**
	 * Transfers at once without a consult step, using the blind-transfer payload from the user's
	 * first extension.
	 */
	public void blindTransfer(Ccm.User user, CiscoFinesseCall callHandle, Ccm.Extension targetExtension) throws ParserConfigurationException, SAXException, IOException {
		logger.info("Blind Transfer caller User {}, Call {} ", user.getUsername(), callHandle);
		
        String username = user.getUsername();
                                        
        String number = user.getExtensions(0).getNumber();
        
        String callId = callHandle.getId();
        
        if(StringUtils.isEmpty(callId)) {
 			callId = getDialogId(user);
 		}
		 
 		logger.info("Blind Transfer: id {}, user {}, extension {}, Target extension: {} ",callId,username,number,targetExtension);
		
		put("Dialog/" + callId, PayloadBuilder.getBlindTransferPayload(number,targetExtension.getNumber()), username, user.getPassword());				
        
	}
	
	/**
	 * Same sequence as consultCallTransfer: a consult, a seven-second pause, then a blind-transfer
	 * payload on the resolved dialog id.
	 */
	public void transferCall (Ccm.User user, CiscoFinesseCall callHandle, Ccm.Extension targetExtension) throws IOException, SAXException, ParserConfigurationException {
		logger.info(" Transfer caller User {}, Call {} ", user.getUsername(), callHandle);		
		String number = user.getExtensions(0).getNumber();
		String callId = callHandle.getId();
		if(StringUtils.isEmpty(callId)) {
			callId = getDialogId(user);			
		} 
		consultCall(user, callHandle, targetExtension);
		try {
			TimeUnit.SECONDS.sleep(7);
		} catch (InterruptedException e) {
			// do nothing
		}
		transferUCCXwithTakeAction(user, callId, targetExtension, number );		
	}
	
	/**
	 * Fetches the user's record and rebuilds it with id, username, state and extension, copying
	 * the password from the passed user since the response does not supply it. Returns null when
	 * the response has no User element.
	 */
	public Ccm.User getUser(Ccm.User user, Ccm.User adminUser) throws ParserConfigurationException, SAXException, IOException {
		Document document = get(user,"User/"+user.getUsername());
		Ccm.User userUpdated = null;
		NodeList nodeList = document.getElementsByTagName("User");    	
		// Each User element replaces the result, so with several elements only the last is
		// returned.
		for (Element el : XmlUtilities.iterable(nodeList)) {						
			Ccm.User.Builder builder = Ccm.User.newBuilder();
			builder.setId(XmlUtilities.getValue(el, "loginId"));
			builder.setUsername(XmlUtilities.getValue(el, "loginName"));
			
			Ccm.UserStatus.Builder statusBuilder = Ccm.UserStatus.newBuilder();
			statusBuilder.setStatus(XmlUtilities.getValue(el, "state"));
			builder.setStatus(statusBuilder.build());
			
			Ccm.Extension.Builder extbuilder = Ccm.Extension.newBuilder();			
			String number = XmlUtilities.getValue(el, "extension");
			extbuilder.setNumber(number);
			Ccm.Extension extension = extbuilder.build();
			builder.addExtensions(extension);
			
			String password = user.getPassword();
			
			builder.setPassword(password);			
			userUpdated = builder.build();
		}
		
		return userUpdated;		
	}
	
	/**
	 * Conferences extensionTo into the call, authenticating with the credentials that userInfo
	 * holds for extensionFrom. The handle's id is used as is, with no lookup when it is empty.
	 */
	public void conferenceUCCXwithTakeAction( CiscoFinesseCall callHandle, String extensionFrom, String extensionTo) throws ParserConfigurationException, SAXException, IOException {
		//Get Account of extensionFrom
		Ccm.User crtUser = userInfo.get(extensionFrom);
		String currentUsername = crtUser.getUsername();      
		String passwordCrt = crtUser.getPassword();
		String userid = crtUser.getId();
		
		String dialogId = callHandle.getId();
		
		String payload =  "<Dialog>\r\n" + 
				"   <requestedAction>CONFERENCE</requestedAction>\r\n" + 
				"   <toAddress>"+extensionTo+"</toAddress>\r\n" + 
				"   <targetMediaAddress>"+extensionFrom+"</targetMediaAddress>\r\n" + 
				"</Dialog>";
		
		
		logger.info("conferenceUCCXwithTakeAction() : auth username is {}, userid is {} , dialogId is {}, payload is: {} ", currentUsername, userid,dialogId, payload);
		put("Dialog/" + dialogId, payload, currentUsername, new String(passwordCrt));
	}
	
	
	/**
	 * Waits seven seconds, then conferences through conferenceUCCXwithTakeAction; an interrupted
	 * sleep is logged and the conference still runs.
	 */
	public void conferenceCall( CiscoFinesseCall callHandle, String extensionFrom, String extensionTo) throws IOException, SAXException, ParserConfigurationException {
		logger.info("conferenceCall(): extensionFrom {}, extentsionToTransfer {}", extensionFrom, extensionTo);
		// wait before conferencing the call
       
        try {
			TimeUnit.SECONDS.sleep(7);
		} catch (InterruptedException e) {
			logger.info("conferenceCall(): something went wrong "+e.toString());
		}
		
		conferenceUCCXwithTakeAction(callHandle, extensionFrom, extensionTo );
	}
	
	/**
	 * Puts the conference payload from the user's first extension to extensionTo on the handle's
	 * dialog id, falling back to the latest dialog id when the handle has none.
	 */
	public void conferenceCallSetAfterConsult(Ccm.User user, CiscoFinesseCall callHandle, String extensionTo) throws ParserConfigurationException, SAXException, IOException {
		
		String username = user.getUsername();
		
		String number = user.getExtensions(0).getNumber();
		
		String callId = callHandle.getId();
		
		if(StringUtils.isEmpty(callId)) {
			callId = getDialogId(user);	
		}
		
		logger.info("conferenceCallSetAfterConsult() : auth username is {}, dialogId is {}, payload {} ", username, callId, PayloadBuilder.getConferenceCallPayload(number, extensionTo));
		logger.debug("conferenceCallSetAfterConsult(): payload: {}",PayloadBuilder.getConferenceCallPayload(number, extensionTo));
		put("Dialog/" + callId, PayloadBuilder.getConferenceCallPayload(number, extensionTo), username, user.getPassword());
	}

	/**
	 * Sends an XML body with PUT and returns the raw response body. Call-control and status
	 * methods rely on its throwing to learn of failure; hangupCall and consultCallOnly catch it to
	 * try further ids.
	 */
	public String put(String endpoint, String payload, String username, String password) {

        // Example: endpoint Dialog/42 gives the base URL followed by /finesse/api/Dialog/42.
        String url = String.format("%s/finesse/api/%s", this.url, endpoint);
        logger.info("PUT REQUEST: {} {}", endpoint, url);
        logger.info("PUT REQUEST: {}", username);                     
        // A null username or password falls back to the configured fields; with a null password
        // field, new String then throws NullPointerException.
        HttpResponse<String> response = Unirest.put(url)
                .basicAuth(username != null? username : this.username  , password != null? password : new String (this.password))
                .header("Content-Type", "application/xml").body(payload).asString();  
        logger.info("PUT RESPONSE: {} {}", endpoint, url);
        String xml = response.getBody();
        // Only ACCEPTED counts as success here. Any other status, UNAUTHORIZED included, is logged
        // and thrown as a WebApplicationException with BAD_REQUEST, so every caller of put sees one
        // exception type for all server rejections.
        if (response.getStatus() != HttpStatus.ACCEPTED) {
            logger.error("PUT RESPONSE ERROR: {} {} {}", endpoint, response.getStatus(), xml);
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (response.getStatus() == HttpStatus.UNAUTHORIZED) {
            logger.error("PUT RESPONSE ERROR: {} {} {}", endpoint, response.getStatus(), xml);
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        logger.debug("PUT RESPONSE XML: {} {} {}", endpoint, url, xml);
        return xml;
    }  
	
	
	/**
	 * Sends an XML body with POST using the user's credentials and returns the parsed reply;
	 * originateCall is its only caller here.
	 */
	public Document post(Ccm.User user, String endpoint, String payload) throws  ParserConfigurationException, SAXException, IOException {
		
		String url = String.format("%s/finesse/api/%s", this.url, endpoint);
		logger.info("POST REQUEST: {} {}", endpoint, url);
		HttpResponse<String> response = 
				Unirest.post(url)
    				.basicAuth(user.getUsername(), user.getPassword())
    				.header("Content-Type", "application/xml").body(payload).asString();    			
		logger.info("POST RESPONSE: {} {}", endpoint, url);
		// POST accepts only ACCEPTED. Anything else, including an OK, is thrown as PRECONDITION_FAILED
		// before the body is parsed.
		if (response.getStatus() != HttpStatus.ACCEPTED) {
			logger.error("POST RESPONSE ERROR: {} {}", endpoint, response.getStatus());
			throw new WebApplicationException(Response.Status.PRECONDITION_FAILED);
		}
		String xml = response.getBody();
		logger.debug("POST RESPONSE XML: {} {} {}", endpoint, url, xml);
		// The ACCEPTED body is parsed as XML, so a call that succeeds with an empty or non-XML body
		// can still fail here.
		return (new XmppXmlParser(xml)).parse();
	}
	
	/**
	 * Fetches an endpoint with the user's credentials and parses the body into a DOM; nearly every
	 * read method in this class starts here.
	 */
	public Document get(Ccm.User user, String endpoint) throws ParserConfigurationException, SAXException, IOException {
		String url = String.format("%s/finesse/api/%s", this.url, endpoint);
        logger.info("GET REQUEST: {} {}", endpoint, url);             

        String password = new String(user.getPassword());

        HttpResponse<String> response = Unirest.get(url).basicAuth(user.getUsername(), password).asString();            
        logger.info("GET RESPONSE: {} {}", endpoint, url);
        // Any status other than OK returns null instead of throwing. Callers that read the
        // document straight away fail on that null; getUserWrapupReasons is the only method here
        // that checks for it.
        if (response.getStatus() != HttpStatus.OK) {
            logger.error("GET RESPONSE ERROR: {} {}", endpoint, response.getStatus());
            return null;
        }
        String xml = response.getBody();
        // The Users list is only logged as a note, not in full, because of its size; every other
        // endpoint's body is logged at debug level.
        if (!endpoint.equalsIgnoreCase("Users")) {
        	logger.debug("GET RESPONSE XML: {} {} {}", endpoint, url, xml);
        } else {
        	logger.info("GET RESPONSE: Users list is too long, skipping logging the response");
        }        
        return (new XmppXmlParser(xml)).parse();
	}
	
	/**
	 * Sends DELETE and parses the reply; like put, it falls back to the configured credentials
	 * when its own are null.
	 */
	public Document delete(String endpoint, String username, String password) throws IOException, SAXException, ParserConfigurationException {
		String url = String.format("%s/finesse/api/%s", this.url, endpoint);
        logger.info("DELETE REQUEST: {} {}", endpoint, url);                      
        HttpResponse<String> response = Unirest.delete(url).basicAuth(username != null? username : this.username  , password != null? password : new String (this.password)).asString();            
        logger.info("DELETE RESPONSE: {} {}", endpoint, url);
        // Like get, delete returns null on any status other than OK.
        if (response.getStatus() != HttpStatus.OK) {
            logger.error("DELETE RESPONSE ERROR: {} {}", endpoint, response.getStatus());
            return null;
        }
        String xml = response.getBody();
        logger.debug("DELETE RESPONSE XML: {} {} {}", endpoint, url, xml);
        return (new XmppXmlParser(xml)).parse();

	}
	
	/**
	 * Turns the fetched document back into an XML string because SystemInfo.parseXml takes text; a
	 * failed GET hands it a null document.
	 */
	public SystemInfo getSysInfo (Ccm.User user) throws IOException,SAXException, ParserConfigurationException, TransformerException  {		
		Document doc = get (user, "SystemInfo");
		return SystemInfo.parseXml(XmlUtilities.convertDocumentToXML(doc));
	}
	
	/**
	 * Returns the server state of the user stored in userInfo under the user's first extension, or
	 * an empty string when the response has no User element. The extension must be in userInfo, or
	 * savedUser is null.
	 */
	public String getUserStatus(Ccm.User user) throws IOException,SAXException, ParserConfigurationException {
		String extension = user.getExtensions(0).getNumber();
        Ccm.User savedUser = userInfo.get(extension);
        String userid = savedUser.getId();
        String password = savedUser.getPassword();
        String state = "";
        // The configured credential fields are saved here, replaced with the saved user's id and
        // password during the lookup, and restored after the loop; the GET itself authenticates
        // with the passed user.
        String configUsername = this.username;
        char[] configPassword = this.password;
        
        this.username = userid;
        this.password = password.toCharArray();
        
        Document document = get(user, "User/"+userid);        
        NodeList nodeList = document.getElementsByTagName("User");
        for (Element el : XmlUtilities.iterable(nodeList)) {
        	state = XmlUtilities.getValue(el, "state");	         		 
        	logger.info("state: {}", state);         
        }        
        this.username = configUsername;
        this.password = configPassword;
        
		return state;
	}
	
	protected String getUsername() {
		return username;
	}
	
	protected void setUsername(String username) {
		this.username = username;
	}
	
	protected char[] getPassword() {
		return password;
	}
	
	protected void setPassword(char[] password) {
		this.password = password;
	}
	
	/**
	 * Registers or replaces the user stored under this extension in the shared map.
	 */
	public void saveTenfoldUserInfo(String number, Ccm.User user) {
		userInfo.put(number, user);
		logger.trace("saveTenfoldUserInfo(): Tenfold saved info: number {}, user {}", number, user);
	}
	
	public void removeUserInfo(String number) {
		userInfo.remove(number);
		logger.info("removeUserInfo {}",number);
	}
	
	/**
	 * Returns the live map, so changes made through it affect this client's lookups.
	 */
	public HashMap<String, Ccm.User> getUserInfo() {
		return userInfo;
	}
	
	public void setUserInfo(HashMap<String, Ccm.User> userInfo) {
		this.userInfo = userInfo;
	}
	
	public String getDialledNumber() {
		return dialledNumber;
	}
	
	public void setDialledNumber(String dialledNumber) {
		this.dialledNumber = dialledNumber;
	}
		
	/**
	 * Builds one WRAPUP status per wrap-up reason label; an empty list comes back when the GET
	 * fails or the response has no reasons.
	 */
	public Collection<Ccm.UserStatus> getUserWrapupReasons (Ccm.User user) throws IOException, SAXException, ParserConfigurationException {
		ArrayList<Ccm.UserStatus> wrapupReasons = new ArrayList<Ccm.UserStatus>();
		Document document = get(user,"WrapUpReasons");
		if(document != null) {
			NodeList nodeList = document.getElementsByTagName("WrapUpReason");
			if(nodeList != null) {
				for (Element el : XmlUtilities.iterable(nodeList)) {
					String label = XmlUtilities.getValue(el, "label");        	
					String status = AgentStatusType.WRAPUP.getName();        	
					wrapupReasons.add(Ccm.UserStatus.newBuilder().setStatus(status).setReasonCode(label).build());
					logger.info("getUserWrapupReasons: Reason code {}, status {} ", label, status);
				}			
			}
		}		
        return wrapupReasons;
	}
	
	/**
	 * Lists phone books with their name, contacts, uri and type copied as strings; a failed GET
	 * makes getElementsByTagName throw on the null document.
	 */
	public Collection<PhoneBook> getPhonebooksList(Ccm.User user) throws IOException, SAXException, ParserConfigurationException {
		ArrayList<PhoneBook> phonebooks = new ArrayList<PhoneBook>();
		logger.debug("RestClient: getPhonebooksList():");		
		Document document = get(user,"PhoneBooks");
		NodeList nodeList = document.getElementsByTagName("PhoneBook");    	
		for (Element el : XmlUtilities.iterable(nodeList)) {
			PhoneBook phonebook = new PhoneBook();
            String phonebookName = XmlUtilities.getValue(el, "name");
            String phonebookContacts = XmlUtilities.getValue(el, "contacts");
            String phonebookUri = XmlUtilities.getValue(el, "uri");
            String phonebookType = XmlUtilities.getValue(el, "type");
            phonebook.setPhonebookName(phonebookName);
            phonebook.setPhonebookContacts(phonebookContacts);
            phonebook.setPhonebookUri(phonebookUri);
            phonebook.setPhonebookType(phonebookType);	
            phonebooks.add(phonebook);
		}
		return phonebooks;			
	}
	
	/**
	 * Lists the contacts of the phone book whose uri is given, copying each contact's names,
	 * number and uri.
	 */
	public ArrayList<Contact> getContactsListForPhonebook(Ccm.User user, String uri) throws IOException, SAXException, ParserConfigurationException {
		// Takes the phone book id from the last path segment. Example: a uri ending in PhoneBook/3
		// requests PhoneBook/3/Contacts.
		String contactId = uri.substring(uri.lastIndexOf("/")+1);
		ArrayList<Contact> contactsInPhonebook = new ArrayList<Contact>();
		Document document = get(user,"PhoneBook/"+contactId+"/Contacts");
		NodeList nodeList = document.getElementsByTagName("Contact");
		for (Element el : XmlUtilities.iterable(nodeList)) {
			Contact contact = new Contact();
            String contactFirstName = XmlUtilities.getValue(el, "firstName");
            String contactLastName = XmlUtilities.getValue(el, "lastName");
            String contactPhoneNumber = XmlUtilities.getValue(el, "phoneNumber");
            String contactURI = XmlUtilities.getValue(el, "uri");
            contact.setFirstName(contactFirstName);
            contact.setLastName(contactLastName);
            contact.setPhoneNumber(contactPhoneNumber);
            contact.setUri(contactURI);
            contactsInPhonebook.add(contact);            
		}
		return contactsInPhonebook;	
	}
	
	/**
	 * Builds sample users with placeholder credentials and sends no request; the second builder is
	 * left unused and the last built user is discarded.
	 */
	public static void main(String[] args) throws Exception {
		
		RestClient rc = new RestClient("https://10.10.20.10:8445");
		
		rc.username = "Administrator";
		rc.password = "<password>".toCharArray();
		
		Ccm.User.Builder builder = Ccm.User.newBuilder();
		builder.setUsername(rc.username);
		builder.setUsername(rc.username);
		builder.setId(rc.username);
		builder.setPassword("<password>");     
     
		Ccm.User user = builder.build();
		
		rc.username = "Agent000";
		Ccm.User.Builder builder1 = Ccm.User.newBuilder();
		builder1.setUsername(rc.username);
		builder.setUsername(rc.username);
		builder.setId(rc.username);
		builder.setPassword("<password>");
		builder.build();		
	}	
}
