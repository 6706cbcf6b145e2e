package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.TccException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object validates the properties from config.properties file.
 * It doesn't read properties into inner object variables.
 */
public class CiscoFinesseConfigValidator {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseConfigValidator.class);

    // list with all missing mandatory properties
    private final List<String> missingMandatoryProperties = new LinkedList<>();

    // list with all url properties with invalid url
    private final List<String> invalidUrlProperties = new LinkedList<>();

    /**
     * Holds the outcome of the most recent validate calls; each call overwrites only its own flag.
     */
    private final ValidationResults validationResults = new ValidationResults();

    /**
     * Validates properties of Cisco Finesse. If any mandatory fields are missing or are invalid it is clearly logged
     * and error message thrown.
     *
     * @param config Config.properties contents.
     *
     * @return true if all mandatory properties are set and valid.
     * @throws TccException if any mandatory property is missing or invalid.
     */
    public boolean validateMandatoryProperties(Properties config) throws TccException {
        clearCollections();

        List<String> mandatoryBasicProperties = Arrays.asList(
                "app.org.id",
                "app.port",
                "ccm.url",
                "http.producer.url");

        List<String> mandatoryFinesseProperties = Arrays.asList(
                CiscoFinesseConfig.FINESSE_ADMIN_USER,
                CiscoFinesseConfig.FINESSE_ADMIN_PASSWORD,
                CiscoFinesseConfig.FINESSE_HOSTS
        );

        List<String> allMandatoryProperties = new LinkedList<>();
        allMandatoryProperties.addAll(mandatoryBasicProperties);
        allMandatoryProperties.addAll(mandatoryFinesseProperties);

        // Emptiness is checked first so that validateUrlProperty never receives a null value for
        // these keys.
        boolean propertiesNotEmpty = validatePropertiesNotEmpty(config, allMandatoryProperties);
        if (!propertiesNotEmpty) {
            validationResults.mandatoryFieldsValid = false;
            throw new TccException(
                    "[CONFIG_VALIDATION] Cisco Finesse config is invalid - it doesn't contain all mandatory fields.",
                    TccException.ErrorCode.CONFIG_PROPERTY_MISSING);
        }

        List<String> hostsProperties = Collections.singletonList(CiscoFinesseConfig.FINESSE_HOSTS);

        boolean urlPropertiesValid = validateUrlProperties(config, hostsProperties);
        if (!urlPropertiesValid) {
            validationResults.mandatoryFieldsValid = false;
            throw new TccException(
                    "[CONFIG_VALIDATION] Cisco Finesse config is invalid - some of the url properties are invalid.",
                    TccException.ErrorCode.URL_PROPERTY_MISSING);
        }

        validationResults.mandatoryFieldsValid = true;
        return true;
    }

    private void clearCollections() {
        missingMandatoryProperties.clear();
        invalidUrlProperties.clear();
    }

    /**
     * Validates properties of Cisco Finesse related to reject functionality. If reject properties are invalid,
     * then reject functionality will be turned off.
     *
     * @param config Config.properties contents.
     *
     * @return true if all mandatory properties related to reject functionality are set, otherwise false.
     */
    public boolean validateRejectProperties(Properties config) throws TccException {
        // Clears entries left by validateMandatoryProperties, which would otherwise make this
        // check fail.
        clearCollections();

        List<String> ciscoUCMRejectProperties = Arrays.asList(
                CiscoFinesseConfig.UCM_ADMIN_USER,
                CiscoFinesseConfig.UCM_ADMIN_PASSWORD,
                CiscoFinesseConfig.UCM_HOSTS
        );

        boolean propertiesNotEmpty = validatePropertiesNotEmpty(config, ciscoUCMRejectProperties);
        if (!propertiesNotEmpty) {
            validationResults.ciscoUcmRejectFieldsValid = false;
            logger.error("[REJECT_CONFIG_VALIDATION] Cisco Finesse config reject properties are missing, so reject functionality will not work.");
            return false;
        }

        List<String> hostsProperties = Collections.singletonList(CiscoFinesseConfig.UCM_HOSTS);

        boolean urlPropertiesValid = validateUrlProperties(config, hostsProperties);
        if (!urlPropertiesValid) {
            validationResults.ciscoUcmRejectFieldsValid = false;
            logger.error("[REJECT_CONFIG_VALIDATION] Cisco Finesse config is invalid - some of the config reject url properties are invalid.");
            return false;
        }

        validationResults.ciscoUcmRejectFieldsValid = true;
        return true;
    }

    /**
     * Checks that the given properties have non-empty values in config.properties.
     *
     * @param config config.properties fields
     * @param mandatoryFinesseProperties mandatory finesse properties
     * @return true - if all mandatory fields have values, otherwise false
     */
    private boolean validatePropertiesNotEmpty(Properties config, List<String> mandatoryFinesseProperties) {
        // collect config.properties fields that have empty values
        for (String mandatoryProperty : mandatoryFinesseProperties) {
            // StringUtils.isEmpty is true for null and "" only, so a whitespace-only value counts
            // as present.
            if (StringUtils.isEmpty(config.getProperty(mandatoryProperty))) {
                missingMandatoryProperties.add(mandatoryProperty);
            }
        }

        if (missingMandatoryProperties.isEmpty()) {
            return true;
        }

        String errorMessage = String.format(
                "Error when checking if fields are present. These config.properties fields are missing: %s",
                missingMandatoryProperties);
        logger.error(errorMessage);
        return false;
    }

    /**
     * Checking if host urls are valid. Only the first host of each property is checked.
     *
     * @param config config.properties fields
     * @param hostsProperties property records with finesse hosts
     * @return true if all checked host urls are valid, otherwise false
     */
    private boolean validateUrlProperties(Properties config, List<String> hostsProperties) {
        for (String hostProperty : hostsProperties) {
            validateUrlProperty(config, hostProperty);
        }

        if (invalidUrlProperties.isEmpty()) {
            return true;
        }

        // Hosts after the first are split off with a plain comma and are not checked.
        String errorMessage = String.format(
                "Error when validating url configurations: %s Specify them as a valid URLs. e.g. http://<IP Address of Finesse Server.",
                hostsProperties);
        logger.error(errorMessage);
        return false;
    }

    private void validateUrlProperty(Properties config, String hostProperty) {
        try {
            String hosts = config.getProperty(hostProperty);

            String[] hostsSplit = hosts.split(",");
            String currentHost = hostsSplit[0].trim();

            new URL(currentHost);
        } catch (MalformedURLException malformedURLException) {
            invalidUrlProperties.add(hostProperty);
        }
    }

    public ValidationResults getValidationResults() {
        return validationResults;
    }

}
