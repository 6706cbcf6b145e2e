/*
 * Checks organization mapping driven by static config. Keys of the form prefix.app.org.name.users
 * or .extensions hold comma lists or patterns, which OrganizationAffiliationConfigParser reads
 * into static maps that OrganizationMapper consults. The config is rebuilt before each test, but
 * the parser's maps are static, so tests refresh them before asserting. The expected results show
 * ciscoucm and phonesystem keys applying to CISCO_UCM, while avayaaes keys count only toward the
 * set of all organizations.
 */
package com.evbenex.tcc.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.mapper.OrganizationMapper;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OrganizationMappingTest {

    @BeforeEach
    void config() {
        // main is the organization for anything unmapped. The Java literal 2\\d\\d is the regex
        // 2\d\d: a 2 followed by two digits.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
                .put("app.org.id", "main")
                .put("ciscoucm.app.org.sales.users", "alice, bob")
                .put("ciscoucm.app.org.support.extensions", "2\\d\\d")
                .put("phonesystem.app.org.ops.users", "carol")
                .put("avayaaes.app.org.other.users", "alice"));
    }

    /**
     * Builds a user with exactly one extension, so mapping by user and by extension can be
     * cross-checked.
     */
    private static Ccm.User user(String username, String extension) {
        return Ccm.User.newBuilder().setUsername(username)
                .addExtensions(Ccm.Extension.newBuilder().setNumber(extension)).build();
    }

    private static Optional<Ccm.Extension> extension(String number) {
        return Optional.of(Ccm.Extension.newBuilder().setNumber(number).build());
    }

    @Test
    void mapperTakesOrganizationsOfThePhoneSystemsUsersAndExtensionsFromConfig() {
        // alice and carol are matched by name, dave only through extension 205 matching the
        // support pattern, and erin through nothing.
        List<Ccm.User> users = List.of(user("alice", "101"), user("dave", "205"), user("carol", "301"), user("erin", "401"));
        OrganizationAffiliationConfigParser.refreshOrganizationConfigMaps(users, PhoneSystem.PHONE_SYSTEM.CISCO_UCM);
        OrganizationMapper mapper = new OrganizationMapper(PhoneSystem.PHONE_SYSTEM.CISCO_UCM);
        mapper.refreshOrgMappings(users);

        // a user's organizations also go to its extension, an extension's to its user
        assertThat(mapper.getOrgsByUser(users.get(0))).containsExactly("sales");
        assertThat(mapper.getOrgsByExtension(extension("101"))).containsExactly("sales");
        assertThat(mapper.getOrgsByUser(users.get(1))).containsExactly("support");
        // generic prefix
        assertThat(mapper.getOrgsByUser(users.get(2))).containsExactly("ops");
        // unmapped: default organization
        assertThat(mapper.getOrgsByUser(users.get(3))).containsExactly("main");
        // an identifier the refresh did not see is matched against the config
        assertThat(mapper.getOrgsByExtension(extension("299"))).containsExactly("support");
        assertThat(mapper.getOrgsByUser(user("bob", "999"))).containsExactly("sales");
    }

    @Test
    void refreshFollowsConfigChangesAndAllOrganizationsIncludeTheDefault() {
        List<Ccm.User> users = List.of(user("alice", "101"));
        OrganizationAffiliationConfigParser.refreshOrganizationConfigMaps(users, PhoneSystem.PHONE_SYSTEM.CISCO_UCM);
        // Replaces the sales user list with bob alone. The second refresh must drop alice from
        // sales rather than add bob next to her.
        MainVerticle.appConfig.addPropertyWithValue("ciscoucm.app.org.sales.users", "bob");
        OrganizationAffiliationConfigParser.refreshOrganizationConfigMaps(users, PhoneSystem.PHONE_SYSTEM.CISCO_UCM);

        // Empty rather than main: this lookup does not add the default organization, while the
        // mapper does.
        assertThat(OrganizationAffiliationConfigParser.getOrganizationsForIdentifier("ciscoucm", "alice", ConfigFieldType.USERS)).isEmpty();
        assertThat(OrganizationAffiliationConfigParser.getOrganizationsForIdentifier("avayaaes", "alice", ConfigFieldType.USERS)).containsExactly("other");
        assertThat(OrganizationAffiliationConfigParser.getAllOrganizations()).containsExactlyInAnyOrder("main", "sales", "support", "ops", "other");
    }

    @Test
    void logoutOfAnUnknownUserGoesToAllOrganizations() {
        // No refreshOrgMappings call here, so zoe is unknown to this mapper.
        OrganizationMapper mapper = new OrganizationMapper(PhoneSystem.PHONE_SYSTEM.CISCO_UCM);

        // A logout of an unknown user fans out to every organization, default included. A login of
        // the same user maps only to the default.
        assertThat(mapper.getOrgsForAgentActionEvent(AgentActionEvent.buildLogoutSuccessEvent("zoe")))
                .containsExactlyInAnyOrder("main", "sales", "support", "ops", "other");
        assertThat(mapper.getOrgsForAgentActionEvent(AgentActionEvent.buildLoginSuccessEvent("zoe", "555")))
                .containsExactly("main");
    }
}
