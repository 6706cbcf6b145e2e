/*
 * Checks that UsernameSuffixer.suffixUsernameIfNeeded appends "@" and the given domain to a bare
 * username, leaves the username unchanged for an empty domain, and keeps a username that already
 * has a domain.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.login;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.tfcloud.Ccm;

import org.junit.jupiter.api.Test;

class UsernameSuffixerTest {

    private final UsernameSuffixer suffixer = new UsernameSuffixer();

    private static Ccm.User user(String username) {
        return Ccm.User.newBuilder().setUsername(username).build();
    }

    @Test
    void customDomainIsAppendedOnlyToAUsernameWithoutOne() {
        assertThat(suffixer.suffixUsernameIfNeeded(user("jsmith"), "example.com")).isEqualTo("jsmith@example.com");
        assertThat(suffixer.suffixUsernameIfNeeded(user("jsmith"), "")).isEqualTo("jsmith");
        // A domain already in the username wins, even when it differs from the one passed.
        assertThat(suffixer.suffixUsernameIfNeeded(user("jsmith@corp.example"), "example.com")).isEqualTo("jsmith@corp.example");
    }
}
