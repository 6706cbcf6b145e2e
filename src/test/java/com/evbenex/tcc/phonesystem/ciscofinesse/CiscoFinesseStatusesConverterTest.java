/*
 * Checks the mapping between Finesse agent states and TCC statuses in both directions, the
 * fallbacks for unmapped values, and the default reasons. The round-trip loop ties the two
 * directions together, so changing one mapping without the matching reverse entry fails the test.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.FinesseStatus;

import org.junit.jupiter.api.Test;

class CiscoFinesseStatusesConverterTest {

    private final CiscoFinesseStatusesConverter converter = new CiscoFinesseStatusesConverter();

    @Test
    void finesseStatesMapToTccStatusesAndBack() {
        assertThat(converter.convertFinesseStatusToTccStatus("READY")).isEqualTo("Available");
        assertThat(converter.convertFinesseStatusToTccStatus("NOT_READY")).isEqualTo("Busy");
        assertThat(converter.convertFinesseStatusToTccStatus("WRAP_UP")).isEqualTo("WrapUp");
        assertThat(converter.convertFinesseStatusToTccStatus("LOGOUT")).isEqualTo("Offline");

        // LOGIN is not asserted directly, so the loop only needs its TCC status to convert back to
        // LOGIN. That status must therefore differ from the ones READY, NOT_READY, WRAP_UP and
        // LOGOUT map to, or one of the two reverse assertions would fail.
        for (FinesseStatus status : new FinesseStatus[] {FinesseStatus.LOGIN, FinesseStatus.READY,
                FinesseStatus.NOT_READY, FinesseStatus.WRAP_UP, FinesseStatus.LOGOUT}) {
            String tccStatus = converter.convertFinesseStatusToTccStatus(status.getName());
            assertThat(converter.convertTccStatusToFinesseStatus(tccStatus)).isEqualTo(status.getName());
        }
    }

    @Test
    void unmappedStatusesFallBack() {
        // TALKING has no entry, and the forward direction gives an empty string rather than a
        // fallback state.
        assertThat(converter.convertFinesseStatusToTccStatus("TALKING")).isEmpty();
        // TCC statuses are matched case-sensitively; anything else becomes READY.
        assertThat(converter.convertTccStatusToFinesseStatus("busy")).isEqualTo("READY");
        assertThat(converter.convertStatusToDefaultReason("NOT_READY")).isEqualTo("Unavailable");
        assertThat(converter.convertStatusToDefaultReason("LOGOUT")).isEqualTo("Offline");
        // RESERVED has no reason of its own and gets Available.
        assertThat(converter.convertStatusToDefaultReason("RESERVED")).isEqualTo("Available");
    }
}
