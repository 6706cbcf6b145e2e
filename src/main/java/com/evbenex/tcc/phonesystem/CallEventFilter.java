/*
 * Drops call events whose numbers fully match regular expressions read from the application
 * config, so that they never reach the event queue. Each of the three patterns is compiled once,
 * when the filter is created, and is null when the config is missing or its property is empty,
 * which turns that check off. The filter runs the participant, phone-number and extension checks
 * in that order. It logs and returns true at the first check that matches, and returns false for
 * events that are not call events.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallEventFilter implements EventFilter {

    private static final Logger logger = LoggerFactory.getLogger(CallEventFilter.class);

    /**
     * These initializers run once per instance. Config changes made after construction have no
     * effect, and a null appConfig at that point leaves all three patterns null, so every event
     * passes.
     */
    private final Pattern participantFilterPattern = fillPattern("app.call.filter.participant");
    private final Pattern phoneNumberFilterPattern = fillPattern("app.call.filter.phonenumber");
    private final Pattern extensionFilterPattern = fillPattern("app.call.filter.extension");

    private Pattern fillPattern(String regexPropertyName) {
        if (MainVerticle.appConfig == null) {
            return null;
        }
        final String regex = MainVerticle.appConfig.getString(regexPropertyName);
        // A missing or empty property gives null rather than a pattern. A malformed regex makes
        // Pattern.compile throw PatternSyntaxException, which fails construction of the filter.
        if (StringUtils.isNotEmpty(regex)) {
            return Pattern.compile(regex);
        }
        return null;
    }

    @Override
    public boolean filter(final PSEvent event) {
        // Only CallEvent instances are checked; any other event type falls through to false.
        if (event instanceof CallEvent<?> callEvent) {
            final Collection<Ccm.Extension> participants = callEvent.getParticipants();
            if (filterBasedOnParticipants(participants)) {
                logger.info("Ignoring call event due to participant filter: {}", callEvent);
                return true;
            }
            if (filterBasedOnPhoneNumber(callEvent.getExtension(), participants)) {
                logger.info("Ignoring call event due to phone number filter: {}", callEvent);
                return true;
            }
            if (filterBasedOnExtension(callEvent.getExtension())) {
                logger.info("Ignoring call event due to extension filter: {}", callEvent);
                return true;
            }
        }
        return false;
    }

    private boolean filterBasedOnParticipants(final Collection<Ccm.Extension> participants) {
        // matches() needs the whole number to match, not a substring: the pattern "9\\d{3}"
        // matches "9123" but not "19123". One matching participant is enough.
        return this.participantFilterPattern != null
                && participants.stream()
                .anyMatch(participant -> this.participantFilterPattern.matcher(participant.getNumber()).matches());
    }

    private boolean filterBasedOnPhoneNumber(final Ccm.Extension extension, final Collection<Ccm.Extension> participants) {
        // A participant whose number equals the event's own extension is skipped. For example,
        // with extension 1001, participants 1001 and 5550100, and the pattern "555.*", 1001 is
        // skipped and 5550100 matches, so the event is dropped.
        return this.phoneNumberFilterPattern != null
                && participants.stream().anyMatch(participant -> !extension.getNumber().equals(participant.getNumber())
                && this.phoneNumberFilterPattern.matcher(participant.getNumber()).matches());
    }

    private boolean filterBasedOnExtension(final Ccm.Extension extension) {
        // Only the event's own extension number is tested here, never the participants.
        return this.extensionFilterPattern != null
                && this.extensionFilterPattern.matcher(extension.getNumber()).matches();
    }
}
