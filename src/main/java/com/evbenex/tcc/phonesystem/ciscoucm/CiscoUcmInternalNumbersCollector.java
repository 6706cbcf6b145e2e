/*
 * Builds a new concurrent set of the non-empty numbers of the given extensions on each call;
 * duplicates collapse, so two extensions sharing a number add it once.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.tfcloud.Ccm.Extension;

import io.vertx.core.impl.ConcurrentHashSet;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects the numbers of the extensions known to Cisco UCM, so that a dialled number can be told
 * internal or external.
 */
public class CiscoUcmInternalNumbersCollector {

    public Set<String> getAllCiscoInternalNumbers(Set<Extension> extensions) {
        Set<String> numbers = new ConcurrentHashSet<>();
        for (Extension extension : extensions) {
            if (StringUtils.isNotEmpty(extension.getNumber())) {
                numbers.add(extension.getNumber());
            }
        }
        return numbers;
    }
}
