/*
 * Holds the per-extension login context that the authentication handler reads: the extension
 * number, the username used for login, config, the event listener, the login-data mapper, shared
 * maps and caches, an executor and an admin user. The nested builder takes the extension and
 * username in its constructor and every other value through chainable setters, and build() copies
 * them into final fields. A value whose setter was never called stays null. The constructor and
 * getters pass map references through without copying, so a change made through one holder shows
 * in every holder of the same map.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse;

import com.google.common.cache.Cache;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.List;
import java.util.Map;

public class FinesseAuthenticationData {
	/**
	 * Extension this context serves; the handler uses it as the key into xmppClientMap and
	 * extensionCache, and as the extension number of the logins it performs.
	 */
	final String extensionNr;
	/**
	 * Stored by the handler as the login value against the Finesse user id in userLoginMapper, and
	 * reported when a login error is signalled.
	 */
	final String originalUserUsername;
	final Map<String, CiscoFinesseCall> callsCache;
	final Map<String, List<String>> conferenceData;
	final Map<String, Integer> consultHeldCounter;
	final CiscoFinesseConfig ciscoFinesseConfig;
	/**
	 * Extension number to the user logged into it; the handler adds an entry after a successful
	 * login, removes it on logout, and treats a non-null entry as an occupied extension.
	 */
	final Map<String, Ccm.User> extensionCache;
	final Cache<String, String> notificationsCache;
	final PSEventListener psEventListener;
	final UserLoginMapper userLoginMapper;
	/**
	 * Extension number to its XMPP client; the handler reuses a stored client instead of creating
	 * one, and stores a new one only after a login succeeds.
	 */
	final Map<String, XmppClient> xmppClientMap;
	final PhoneSystemExecutorService executorService;
	/**
	 * Credentials the handler passes to REST calls that read the Finesse user, its state and its
	 * status.
	 */
	final Ccm.User adminUser;

	/**
	 * Fields are package-private, so classes in this package read them directly as well as through
	 * the getters.
	 */
	public FinesseAuthenticationData(FinesseAuthenticationDataBuilder builder) {
		this.extensionNr = builder.extensionNr;
		this.originalUserUsername = builder.originalUserUsername;
		this.conferenceData = builder.conferenceData;
		this.consultHeldCounter = builder.consultHeldCounter;
		this.ciscoFinesseConfig = builder.ciscoFinesseConfig;
		this.psEventListener = builder.psEventListener;
		this.userLoginMapper = builder.userLoginMapper;
		this.xmppClientMap = builder.xmppClientMap;
		this.callsCache = builder.callsCache;
		this.extensionCache = builder.extensionCache;
		this.notificationsCache = builder.notificationsCache;
		this.executorService = builder.executorService;
		this.adminUser = builder.adminUser;
	}

	public String getExtensionNr() {
		return extensionNr;
	}

	public String getOriginalUserUsername() {
		return originalUserUsername;
	}

	public Map<String, CiscoFinesseCall> getCallsCache() {
		return callsCache;
	}

	public Map<String, List<String>> getConferenceData() {
		return conferenceData;
	}

	public Map<String, Integer> getConsultHeldCounter() {
		return consultHeldCounter;
	}

	public CiscoFinesseConfig getCiscoFinesseConfig() {
		return ciscoFinesseConfig;
	}

	public Map<String, Ccm.User> getExtensionCache() {
		return extensionCache;
	}

	public Cache<String, String> getNotificationsCache() {
		return notificationsCache;
	}
	
	public PSEventListener getPsEventListener() {
		return psEventListener;
	}
	
	public UserLoginMapper getUserLoginMapper() {
		return userLoginMapper;
	}
	
	public Map<String, XmppClient> getXmppClientMap() {
		return xmppClientMap;
	}
	
	public PhoneSystemExecutorService getExecutorService() {
		return executorService;
	}
	
	public Ccm.User getAdminUser() {
		return adminUser;
	}

	@Override
	public String toString() {
		// Appends every field, including the full toString of each map and cache, so the output
		// grows with the number of cached entries.
		return "FinesseAuthenticationData{" +
				"extensionNr='" + extensionNr + '\'' +
				", originalUserUsername='" + originalUserUsername + '\'' +
				", callsCache=" + callsCache +
				", conferenceData=" + conferenceData +
				", consultHeldCounter=" + consultHeldCounter +
				", ciscoFinesseConfig=" + ciscoFinesseConfig +
				", extensionCache=" + extensionCache +
				", notificationsCache=" + notificationsCache +
				", psEventListener=" + psEventListener +
				", userLoginMapper=" + userLoginMapper +
				", xmppClientMap=" + xmppClientMap +
				", executorService=" + executorService +
				", adminUser=" + adminUser +
				'}';
	}

	/**
	 * The extension and username are fixed at construction; every other value is optional, and
	 * calling a setter again replaces the earlier value.
	 */
	public static class FinesseAuthenticationDataBuilder {
		private final String extensionNr;
		private final String originalUserUsername;
		private Map<String, CiscoFinesseCall> callsCache;
		private Map<String, List<String>> conferenceData;
		private Map<String, Integer> consultHeldCounter;
		private CiscoFinesseConfig ciscoFinesseConfig;
		private Map<String, Ccm.User> extensionCache;
		private Cache<String, String> notificationsCache;
		private PSEventListener psEventListener;
		private UserLoginMapper userLoginMapper;
		private Map<String, XmppClient> xmppClientMap;
		private PhoneSystemExecutorService executorService;
		private Ccm.User adminUser;

		public FinesseAuthenticationDataBuilder(String extensionNr, String originalUserUsername) {
			this.extensionNr = extensionNr;
			this.originalUserUsername = originalUserUsername;
		}

		public FinesseAuthenticationDataBuilder buildCallsCache(Map<String, CiscoFinesseCall> callsCache) {
			this.callsCache = callsCache;
			return this;
		}
		
		public FinesseAuthenticationDataBuilder buildExtensionsCache(Map<String, Ccm.User> extensionCache) {
			this.extensionCache = extensionCache;
			return this;
		}

		public FinesseAuthenticationDataBuilder buildNotificationsCache(Cache<String, String> notificationsCache) {
			this.notificationsCache = notificationsCache;
			return this;
		}

		public FinesseAuthenticationDataBuilder buildConsultHeldCounter(Map<String, Integer> consultHeldCounter) {
			this.consultHeldCounter = consultHeldCounter;
			return this;
		}

		public FinesseAuthenticationDataBuilder buildConferenceData(Map<String, List<String>> conferenceData) {
			this.conferenceData = conferenceData;
			return this;
		}

		public FinesseAuthenticationDataBuilder buildFinesseConfig(CiscoFinesseConfig ciscoFinesseConfig) {
			this.ciscoFinesseConfig = ciscoFinesseConfig;
			return this;
		}

		public FinesseAuthenticationDataBuilder buildEventListener(PSEventListener psEventListener) {
			this.psEventListener = psEventListener;
			return this;
		}

		public FinesseAuthenticationDataBuilder buildUserLoginMapper(UserLoginMapper userLoginMapper) {
			this.userLoginMapper = userLoginMapper;
			return this;
		}

		public FinesseAuthenticationDataBuilder buildXmppClientMap(Map<String, XmppClient> xmppClientMap) {
			this.xmppClientMap = xmppClientMap;
			return this;
		}

		/**
		 * Sets the same three fields as buildCallsCache, buildExtensionsCache and
		 * buildNotificationsCache, so whichever of these calls comes last decides each value.
		 */
		public FinesseAuthenticationDataBuilder buildCaches(Map<String, CiscoFinesseCall> callsCache, Map<String, Ccm.User> extensionCache,
											  Cache<String, String> notificationsCache) {
			this.callsCache = callsCache;
			this.extensionCache = extensionCache;
			this.notificationsCache = notificationsCache;
			return this;
		}

		public FinesseAuthenticationDataBuilder buildExecutorService(PhoneSystemExecutorService executorService) {
			this.executorService = executorService;
			return this;
		}
		
		public FinesseAuthenticationDataBuilder buildAdminUser(Ccm.User adminUser) {
			this.adminUser = adminUser;
			return this;
		}

		/**
		 * Each call creates a new instance that shares the builder's current references.
		 */
		public FinesseAuthenticationData build() {
			return new FinesseAuthenticationData(this);
		}

	}

}
