/*
 * Keeps two in-memory maps, one from usernames to organization ids and one from extensions to
 * organization ids, and uses them to decide which organizations receive a user's, an extension's
 * or an agent action's events. refreshOrgMappings fills both maps for each user. It first matches
 * user-detail attributes against "phonesystem.app.org.<org>.user.attribute.identifier" config
 * entries. Only when none match does it fall back to the OrganizationAffiliationConfigParser lists
 * for the phone system's prefix. Skill events add organizations through
 * "phonesystem.app.org.<org>.skill" entries. The getOrgsBy... and getOrgsForAgentActionEvent
 * lookups read the maps, then the config parser, and finally the configured default organization,
 * so they never return null or an empty collection.
 */
package com.evbenex.tcc.manager.mapper;

import com.google.common.collect.Sets;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.ConfigFieldType;
import com.evbenex.tcc.manager.OrganizationAffiliationConfigParser;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.SkillAgentExtensionMappingEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizationMapper {

	private static final Logger logger = LoggerFactory.getLogger(OrganizationMapper.class);
	/**
	 * Supplies the config prefix passed to the parser and decides whether Genesys "place" values
	 * replace extension numbers; the constructor rejects null.
	 */
	private final PhoneSystem.PHONE_SYSTEM phoneSystem;
	/**
	 * Keyed by username; getOrgsByUserWithNoDefault also tries the user id as a key in this same
	 * map.
	 */
	private final HashMap<String, Set<String>> userToOrg;
	private final HashMap<String, Set<String>> extensionToOrg;
	/**
	 * Read from "app.org.id" when the instance is built; it is the last-resort organization and is
	 * stripped from config lists before they are mapped.
	 */
	private final String DEFAULT_ORG = MainVerticle.appConfig.getString("app.org.id");

	public OrganizationMapper(final PhoneSystem.PHONE_SYSTEM phoneSystem) {
		if(phoneSystem == null){
			throw new IllegalArgumentException("Mapping of Users to Organizations needs Phone System to be correctly defined.");
		}else{
			this.phoneSystem = phoneSystem;
		}
		this.userToOrg = new HashMap<>();
		this.extensionToOrg = new HashMap<>();
	}
	
	public void refreshOrgMapping(Ccm.User user) {
		refreshOrgMappings(Collections.singletonList(user));
	}
	
	/**
	 * Builds a property -> value -> org lookup from config, then for each user detail whose key
	 * and value both match, adds that org to the user and to every passed extension. Example:
	 * config value "department=sales" for org "org1" plus a user detail department=sales maps the
	 * user and each extension to {"org1"}. Existing entries are replaced with put, not merged.
	 * Returns whether any detail matched, which decides whether the config fallback runs.
	 */
	private boolean assignOrganizationFromUserDetails(Ccm.User user, String[] extensionNumbers){
		final HashMap<String, HashMap<String, String>> propertyOrgAffiliation = getUserAttrKeyValueOrgMap();
		final Set<Map.Entry<String,String>> entrySet = user.getUserDetailMapMap().entrySet();
		boolean organizationAssignedFromUserDetails = false;
		Set<String> userOrgs = new HashSet<String>();
		HashMap<String, HashSet<String>> extensionsOrgs = new HashMap<String, HashSet<String>>();
		for(Map.Entry<String,String> userDetail: entrySet){
			HashMap<String, String> valueOrg = propertyOrgAffiliation.get(userDetail.getKey());
			if(valueOrg != null){
				String userOrg = valueOrg.get(userDetail.getValue());
				if(userOrg != null){
					logger.debug("Mapping user: {} to Org: {}", user.getUsername(), userOrg);
					userOrgs.add(userOrg);
					organizationAssignedFromUserDetails = true;
					for(String extension: extensionNumbers) {
						logger.debug("Mapping extension: {} to Org: {}", extension, userOrg);
						HashSet<String> extensionOrgs = extensionsOrgs.computeIfAbsent(extension, k -> new HashSet<>());
						extensionOrgs.add(userOrg);
					}
				}
			}
		}
		// Skipping the put when nothing matched keeps any earlier mapping for this user instead of
		// wiping it.
		if(!userOrgs.isEmpty()) {
			userToOrg.put(user.getUsername(), userOrgs);
		}
		for(String extension: extensionsOrgs.keySet()) {
			HashSet<String> extensionOrgs = extensionsOrgs.get(extension);
			if(!extensionOrgs.isEmpty()) {
				extensionToOrg.put(extension, extensionOrgs);
			}
		}
		return organizationAssignedFromUserDetails;
	}

	/**
	 * Only the first extension is considered; a user without extensions is left unmapped by this
	 * path.
	 */
	private void assignOrganizationFromConfigMapping(Ccm.User user){
		if(user.getExtensionsCount() == 0){
			logger.warn("User {} does not have extension", user.getUsername());
			return;
		}
		String extension = user.getExtensions(0).getNumber();

		// A user that already has both entries, for example from an earlier refresh, keeps them
		// unchanged.
		if(extensionToOrg.containsKey(extension) && userToOrg.containsKey(user.getUsername())){
			logger.info("Agent {} and extension {} already have organization set", user.getUsername(), extension);
			return;
		}

		Collection<String> userOrgs = OrganizationAffiliationConfigParser
				.getOrganizationsForIdentifier(phoneSystem.getConfigurationPrefix(), user.getUsername(), ConfigFieldType.USERS);

		Collection<String> extensionOrgs = OrganizationAffiliationConfigParser
				.getOrganizationsForIdentifier(phoneSystem.getConfigurationPrefix(), extension, ConfigFieldType.EXTENSIONS);

		// The default org is removed so it does not count as an explicit affiliation in the case
		// split below.
		extensionOrgs.removeIf(org -> org.equals(DEFAULT_ORG));
		userOrgs.removeIf(org -> org.equals(DEFAULT_ORG));

		// Each side takes the other's orgs only when it has none of its own. When both sides have
		// orgs nothing is written. When neither has any, both fall back to the default without
		// overwriting existing entries.
		if(userOrgs.isEmpty() && !extensionOrgs.isEmpty()){
			logger.debug("Mapping agent: {} to Org: {}", user.getUsername(), extensionOrgs);
			userToOrg.put(user.getUsername(), new HashSet<String>(extensionOrgs));
		}else if(!userOrgs.isEmpty() && extensionOrgs.isEmpty()){
			logger.debug("Mapping extension: {} to Org: {}", extension, userOrgs);
			extensionToOrg.put(extension, new HashSet<String>(userOrgs));
		}else if(userOrgs.isEmpty() && extensionOrgs.isEmpty()){
			logger.debug("Mapping agent: {} to Org: {}", user.getUsername(), DEFAULT_ORG);
			userToOrg.putIfAbsent(user.getUsername(), Sets.newHashSet(DEFAULT_ORG));
			logger.debug("Mapping extension: {} to Org: {}", extension, DEFAULT_ORG);
			extensionToOrg.putIfAbsent(extension, Sets.newHashSet(DEFAULT_ORG));
		}
	}

	/**
	 * Unlike the user-detail path, this merges orgId into any existing set; a null or empty
	 * extension, or a null or empty agent id, is skipped on its own.
	 */
	private void updateMappings(String orgId, String extension, String agentId){
		if (StringUtils.isNotEmpty(extension)) {
			Set<String> extensionOrgs = extensionToOrg.get(extension);
			if (extensionOrgs == null) {
				extensionOrgs = new HashSet<>();
			}
			extensionOrgs.add(orgId);
			extensionToOrg.put(extension, extensionOrgs);
		}
		if (StringUtils.isNotEmpty(agentId)) {
			Set<String> userOrgs = userToOrg.get(agentId);
			if (userOrgs == null) {
				userOrgs = new HashSet<>();
			}
			userOrgs.add(orgId);
			userToOrg.put(agentId, userOrgs);
		}
	}

	/**
	 * Scans config keys of the form "phonesystem.app.org.<orgId>.skill"; the text between the
	 * prefix and the first following dot is the org. Example: "phonesystem.app.org.org1.skill" =
	 * "billing" and an event with skill "billing" add "org1" to the event's extension and agent.
	 * Several keys may match, giving several orgs.
	 */
	public void refreshOrgMapping(SkillAgentExtensionMappingEvent event) {
		final Set<String> configKeys = MainVerticle.appConfig.toProperties().stringPropertyNames();
		final String CONFIG_KEY_PREFIX = "phonesystem.app.org.";
		final String CONFIG_KEY_POSTFIX = ".skill";
		for(String name: configKeys) {
			if(name.startsWith(CONFIG_KEY_PREFIX) && name.endsWith(CONFIG_KEY_POSTFIX)){
				String[] splitEntry = name.replace(CONFIG_KEY_PREFIX, "").split("\\.");
				if(splitEntry.length > 0){
					String orgId = splitEntry[0];
					String skill = MainVerticle.appConfig.getString(name);
					if(event.getSkill().equals(skill)) {
						updateMappings(orgId, event.getExtension(), event.getAgentId());
					}
				}
			}
		}
	}
	
	/**
	 * Converts each user's extensions into the identifiers used as map keys, tries attribute-based
	 * assignment, and falls back to the config lists only when that assigned nothing.
	 */
	public void refreshOrgMappings(Collection<Ccm.User> users) {
		for(Ccm.User user: users) {
			logger.debug("Processing user: {} for Organization Mapping.", user.getUsername());
			Collection<Ccm.Extension> extensions = user.getExtensionsList();
			String[] extensionNumbers = new String[extensions.size()];
			int extensionIndex = 0;
			for(Ccm.Extension extension: extensions) {
				if(!StringUtils.isEmpty(extension.getNumber())) {
					// For Genesys the extension's "place" detail is used as the key instead of its
					// number; a missing detail yields an empty string.
					if(this.phoneSystem.equals(PhoneSystem.PHONE_SYSTEM.GENESYS)) {
						extensionNumbers[extensionIndex] = extension.getExtensionDetailMapOrDefault("place", "");
					}else {
						extensionNumbers[extensionIndex] = extension.getNumber();
					}
					extensionIndex++;
				}
			}
			boolean organizationAssigned = assignOrganizationFromUserDetails(user, extensionNumbers);
			if(!organizationAssigned){
				assignOrganizationFromConfigMapping(user);
			}
		}
	}
	
	/**
	 * Builds property -> (value -> orgId) from
	 * "phonesystem.app.org.<orgId>.user.attribute.identifier" entries whose value has the form
	 * "property=value". Values without "=" are ignored, and parts after a second "=" are dropped.
	 * If two orgs configure the same property and value, the key iterated last wins.
	 */
	private HashMap<String, HashMap<String, String>> getUserAttrKeyValueOrgMap(){
		final Set<String> configKeys = MainVerticle.appConfig.toProperties().stringPropertyNames();
		final String CONFIG_KEY_PREFIX = "phonesystem.app.org.";
		final String CONFIG_KEY_POSTFIX = ".user.attribute.identifier";
		final HashMap<String, HashMap<String, String>> propertyOrgAffiliation = new HashMap<>();
		for(String name: configKeys) {
			if(name.startsWith(CONFIG_KEY_PREFIX) && name.endsWith(CONFIG_KEY_POSTFIX)){
				String[] splittedEntry = name.replace(CONFIG_KEY_PREFIX, "").split("\\.");
				if(splittedEntry.length > 0){
					String orgId = splittedEntry[0];
					String[] propertyValue = MainVerticle.appConfig.getString(name).split("=");
					if(propertyValue.length > 1){
						String property = propertyValue[0];
						String value = propertyValue[1];
						HashMap<String, String> valueOrg = propertyOrgAffiliation.computeIfAbsent(property, k -> new HashMap<>());
						valueOrg.put(value, orgId);
					}
				}
			}
		}
		return propertyOrgAffiliation;
	}


	/**
	 * Looks up by username, then by user id, then in the config user list; the result may still be
	 * null or empty, which the callers handle.
	 */
	private Collection<String> getOrgsByUserWithNoDefault(Ccm.User user){
		String username = user.getUsername();
		Collection<String> orgs = userToOrg.get(username);

		if(orgs == null || orgs.isEmpty()){
			orgs = userToOrg.get(user.getId());
		}

		if(orgs == null || orgs.isEmpty()){
			//double check if there is relation in config
			orgs = OrganizationAffiliationConfigParser
					.getOrganizationsForIdentifier(phoneSystem.getConfigurationPrefix(), username, ConfigFieldType.USERS);
		}

		return orgs;
	}

	/**
	 * Adds the default-org fallback on top of getOrgsByUserWithNoDefault.
	 */
	public Collection<String> getOrgsByUser(Ccm.User user){
		Collection<String> orgs = getOrgsByUserWithNoDefault(user);
		String username = user.getUsername();

		if(orgs == null || orgs.isEmpty()){
			logger.info("Events for user:{} will be sent to default org: {}", username, DEFAULT_ORG);
			orgs = Arrays.asList(DEFAULT_ORG);
		}

		return orgs;
	}

	/**
	 * An absent Optional goes straight to the default. A present one is looked up by its number in
	 * the map, then in the config extension list.
	 */
	public Collection<String> getOrgsByExtension(Optional<Ccm.Extension> extension) {
		Collection<String> orgs = null;
		if(extension.isPresent()){
			String number = extension.get().getNumber();
			orgs = extensionToOrg.get(number);

			if(orgs == null || orgs.isEmpty()) {
				logger.warn("Failed to find Organization for extension in data retrieved from phone system: {} " +
						"Will try to find org in local config", extension);
				orgs = OrganizationAffiliationConfigParser
						.getOrganizationsForIdentifier(phoneSystem.getConfigurationPrefix(), number, ConfigFieldType.EXTENSIONS);
			}
		}

		if(orgs == null || orgs.isEmpty()) {
			logger.warn("Failed to find Organization for extension: {} Will send event to default org: {}", extension, DEFAULT_ORG);
			orgs = Arrays.asList(DEFAULT_ORG);
		}
		return orgs;
	}

	/**
	 * Merges both maps into one new map; an extension key equal to a username overwrites that
	 * user's entry, and the Set values are the same objects the mapper holds.
	 */
	public HashMap<String, Set<String>> getOrgMappings() {
		HashMap<String, Set<String>> res = new HashMap<>();
		res.putAll(this.userToOrg);
		res.putAll(this.extensionToOrg);
		return res;
	}

	/**
	 * A logout for a user with no known org is routed to every organization the config parser
	 * lists; other actions fall back only to the default org.
	 */
	public Collection<String> getOrgsForAgentActionEvent(AgentActionEvent acEvent) {
		Collection<String> orgs = getOrgsByUserWithNoDefault(acEvent.getUser());

		if(acEvent.getAction().equals(AgentActionEvent.LOGOUT_ACTION) && (orgs == null || orgs.isEmpty())){
			orgs = OrganizationAffiliationConfigParser.getAllOrganizations();
		}

		if(orgs == null || orgs.isEmpty()){
			orgs = Arrays.asList(DEFAULT_ORG);
		}

		return orgs;
	}
}
