/*
 * Maps usernames and extension numbers to organization ids by matching them against regex lists
 * read from the application config. refreshOrganizationConfigMaps precomputes the results for a
 * set of users and their extensions. It publishes them, together with the prefix they were built
 * for, in two volatile fields. getOrganizationsForIdentifier uses that cache when the prefix
 * matches and the identifier is present, and otherwise reads and matches the config again. All
 * reads flatten MainVerticle.appConfig to Properties, so config changes show up on the next
 * uncached lookup or refresh.
 */
package com.evbenex.tcc.manager;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the organization mapping of the config. An organization takes users and extensions through
 * the keys "&lt;prefix&gt;.app.org.&lt;orgId&gt;.users" and "&lt;prefix&gt;.app.org.&lt;orgId&gt;.extensions", where the
 * prefix is the phone system's configuration prefix, or "phonesystem" or none for any phone system. The value
 * is a comma separated list; each entry is a username or extension number, or a regular expression
 * that the whole identifier must match (e.g. "10\d\d"). An identifier may belong to several
 * organizations. The organization ids of all mapping keys ("...app.org.&lt;orgId&gt;.*") and "app.org.id"
 * make up all organizations.
 */
public class OrganizationAffiliationConfigParser {

    private static final Logger logger = LoggerFactory.getLogger(OrganizationAffiliationConfigParser.class);

    private static final String GENERIC_PREFIX = "phonesystem";
    private static final String DEFAULT_ORG_KEY = "app.org.id";
    /**
     * Group 1 is the optional prefix, group 2 the org id and group 3 the rest. For example,
     * "acme.app.org.42.users" gives "acme", "42" and "users"; "app.org.42.users" leaves group 1
     * null. The prefix group cannot contain dots, so a key such as "a.b.app.org.42.users" does not
     * match at all. Neither does "app.org.id", which has nothing after the org id.
     */
    private static final Pattern ORG_KEY = Pattern.compile("^(?:([^.]+)\\.)?app\\.org\\.([^.]+)\\.(.+)$");

    /**
     * Organizations of the known users and extensions, worked out by refreshOrganizationConfigMaps for
     * the prefix it was given.
     */
    private static volatile String refreshedPrefix;
    /**
     * Starts empty, so until the first refresh every lookup reads and matches the config.
     */
    private static volatile Map<ConfigFieldType, Map<String, Set<String>>> refreshedMaps = new EnumMap<>(ConfigFieldType.class);

    private OrganizationAffiliationConfigParser() {
    }

    /**
     * Organizations the config gives the identifier (a username or an extension number) of the phone
     * system with this configuration prefix. Always a new, mutable collection; empty when none.
     */
    public static Collection<String> getOrganizationsForIdentifier(String prefix, String identifier, ConfigFieldType type) {
        // Returned before any matching, since a regex matcher cannot take a null input.
        if (identifier == null) {
            return new HashSet<>();
        }
        // Read once into a local, so the containsKey and get below use the same map even if a
        // refresh swaps it in between.
        Map<ConfigFieldType, Map<String, Set<String>>> maps = refreshedMaps;
        // StringUtils.equals treats two nulls as equal, so a null prefix hits a cache that was
        // built for a null prefix.
        if (StringUtils.equals(prefix, refreshedPrefix) && maps.containsKey(type)) {
            Set<String> orgs = maps.get(type).get(identifier);
            if (orgs != null) {
                // Copied so callers can change the result without touching the cache. An
                // identifier cached with no organizations returns an empty set here, without
                // reading the config.
                return new HashSet<>(orgs);
            }
        }
        // On a cache miss, the full rule set is read and matched for this one identifier, which
        // means a pass over all config keys on each call.
        return findOrganizations(readRules(prefix, type), identifier);
    }

    /**
     * Every organization the config names, the default one ("app.org.id") included.
     */
    public static Collection<String> getAllOrganizations() {
        Properties config = MainVerticle.appConfig.toProperties();
        Set<String> orgs = new HashSet<>();
        for (String key : config.stringPropertyNames()) {
            Matcher matcher = ORG_KEY.matcher(key);
            if (matcher.matches()) {
                // Any key in mapping form counts, whatever its prefix or last segment, so other
                // phone systems' keys also contribute their org ids.
                orgs.add(matcher.group(2));
            }
        }
        String defaultOrg = config.getProperty(DEFAULT_ORG_KEY);
        // A missing or empty default adds nothing.
        if (StringUtils.isNotEmpty(defaultOrg)) {
            orgs.add(defaultOrg);
        }
        return orgs;
    }

    /**
     * Re-reads the mapping of the phone system and works out the organizations of the given users and
     * of their extensions.
     */
    public static void refreshOrganizationConfigMaps(Collection<Ccm.User> users, PhoneSystem.PHONE_SYSTEM phoneSystem) {
        String prefix = phoneSystem.getConfigurationPrefix();
        Map<ConfigFieldType, Map<String, Set<String>>> maps = new EnumMap<>(ConfigFieldType.class);
        // The rules are read once here and reused for every user and extension, unlike the lookup
        // path, which rereads them per call.
        Map<String, List<Pattern>> userRules = readRules(prefix, ConfigFieldType.USERS);
        Map<String, List<Pattern>> extensionRules = readRules(prefix, ConfigFieldType.EXTENSIONS);
        Map<String, Set<String>> userOrgs = new HashMap<>();
        Map<String, Set<String>> extensionOrgs = new HashMap<>();
        // Null users leave both maps empty, yet they still replace the cache. Every lookup for
        // this prefix then misses and reads the config.
        if (users != null) {
            for (Ccm.User user : users) {
                // A username or extension seen twice is simply recomputed against the same rules
                // and overwritten with the same result.
                userOrgs.put(user.getUsername(), findOrganizations(userRules, user.getUsername()));
                for (Ccm.Extension extension : user.getExtensionsList()) {
                    extensionOrgs.put(extension.getNumber(), findOrganizations(extensionRules, extension.getNumber()));
                }
            }
        }
        maps.put(ConfigFieldType.USERS, userOrgs);
        maps.put(ConfigFieldType.EXTENSIONS, extensionOrgs);
        logger.info("Organization config maps refreshed for {}: {} users, {} extensions, organizations for users {}, for extensions {}",
                phoneSystem, userOrgs.size(), extensionOrgs.size(), userRules.keySet(), extensionRules.keySet());
        refreshedMaps = maps;
        refreshedPrefix = prefix;
    }

    /**
     * Collects the org ids that have at least one pattern matching the whole identifier. matches()
     * requires a full match, so "10\d\d" takes "1042" but not "10420". One hit per org is enough,
     * hence the break.
     */
    private static Set<String> findOrganizations(Map<String, List<Pattern>> rules, String identifier) {
        Set<String> orgs = new HashSet<>();
        for (Map.Entry<String, List<Pattern>> rule : rules.entrySet()) {
            for (Pattern pattern : rule.getValue()) {
                if (pattern.matcher(identifier).matches()) {
                    orgs.add(rule.getKey());
                    break;
                }
            }
        }
        return orgs;
    }

    /**
     * orgId -> patterns of the "users" or "extensions" keys of the prefix and of the generic ones.
     */
    private static Map<String, List<Pattern>> readRules(String prefix, ConfigFieldType type) {
        Properties config = MainVerticle.appConfig.toProperties();
        Map<String, List<Pattern>> rules = new HashMap<>();
        for (String key : config.stringPropertyNames()) {
            Matcher matcher = ORG_KEY.matcher(key);
            // Skips keys not in mapping form, and keys whose last segment belongs to the other
            // type.
            if (!matcher.matches() || !matcher.group(3).equals(type.getKeySuffix())) {
                continue;
            }
            String keyPrefix = matcher.group(1);
            // Keeps keys with no prefix, the generic prefix, or exactly this prefix. For prefix
            // "acme", "acme.app.org.1.users", "phonesystem.app.org.1.users" and "app.org.1.users"
            // all count, but "other.app.org.1.users" does not. Lists for the same org from several
            // keys merge into one list.
            if (keyPrefix != null && !GENERIC_PREFIX.equals(keyPrefix) && !keyPrefix.equals(prefix)) {
                continue;
            }
            // The list is created before the entries are read, so an org whose value is blank
            // still appears with no patterns and matches nothing.
            List<Pattern> patterns = rules.computeIfAbsent(matcher.group(2), k -> new ArrayList<>());
            // For example, " 1001, 10\d\d ," gives the patterns "1001" and "10\d\d"; blank pieces
            // are dropped.
            for (String entry : config.getProperty(key).split(",")) {
                if (StringUtils.isNotBlank(entry)) {
                    patterns.add(toPattern(entry.trim()));
                }
            }
        }
        return rules;
    }

    private static Pattern toPattern(String entry) {
        try {
            // The entry is compiled as a regex, so metacharacters in a plain username keep their
            // regex meaning: "a.b" also matches "axb".
            return Pattern.compile(entry);
        } catch (PatternSyntaxException e) {
            logger.warn("Organization mapping entry {} is not a regular expression, matching it as text", entry);
            // Only entries that fail to compile are quoted and matched as literal text.
            return Pattern.compile(Pattern.quote(entry));
        }
    }
}
