/*
 * Works out which contact-center release a Finesse server runs and returns it as a
 * FinesseEnvironmentVersion constant. The deployment type comes from the injected system info, and
 * the version string comes from a diagnostic portal GET made with the admin user. The string's
 * first four characters are matched against a fixed release list for UCCX or, for any other type,
 * for UCCE. A failed request or an unusable reply is logged and yields the not-supported constant
 * for that deployment type.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import static com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEnvironmentVersion.*;

import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseSystemInfo;
import com.evbenex.tcc.tfcloud.Ccm.User;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class FinesseEnvironmentIdentifier {

    private static final Logger logger = LoggerFactory.getLogger(FinesseEnvironmentIdentifier.class);

    private final FinesseSystemInfo systemInfo;
    private final RestClient restClient;
    private final User adminUser;

    public FinesseEnvironmentIdentifier(FinesseSystemInfo systemInfo, RestClient restClient, User adminUser) {
        this.systemInfo = systemInfo;
        this.restClient = restClient;
        this.adminUser = adminUser;
    }

    /**
     * The deployment type must be non-null, since both later branches call equalsIgnoreCase on it.
     */
    public FinesseEnvironmentVersion getEnvironmentVersion() {
        String deploymentType = systemInfo.deploymentType();
        logger.info("Finesse deployment type is: {}, trying to retrieve product version.", deploymentType);
        return getProductVersion(deploymentType);
    }

    private FinesseEnvironmentVersion getProductVersion(String deploymentType) {
        String productVersion = getProductVersionFromDiagnosticPortal();
        // An empty result, as left by a failed portal lookup, skips matching and goes straight to
        // the not-supported default for the deployment type.
        if (StringUtils.isNotEmpty(productVersion)) {
            // Keeps only the major.minor prefix, for example "12.5.1" becomes "12.5". A string
            // shorter than four characters makes substring throw; that is logged and the string is
            // used whole, so "9.0" reaches the switch unchanged and falls to the default branch.
            try {
                //{Major}.{Minor} section
                productVersion = productVersion.substring(0, 4);
            } catch (IndexOutOfBoundsException e) {
                logger.info("Version identifier is too short: {}", productVersion, e);
            }
            return getEnvironmentVersion(deploymentType, productVersion);
        } else {
            return getDefaultEnvironmentVersion(deploymentType);
        }
    }

    /**
     * Any deployment type other than UCCX, case ignored, is matched against the UCCE list.
     * Matching is exact on the prefix, so "12.5" under UCCE returns UCCE_NOT_SUPPORTED_VERSION.
     */
    private FinesseEnvironmentVersion getEnvironmentVersion(String deploymentType, String versionInfo) {
        if (deploymentType.equalsIgnoreCase(UCCX_ENV.getName())) {
            switch (versionInfo) {
                case "11.5":
                    logger.info("Environment version is UCCX 11.5.");
                    return UCCX_11_5;
                case "11.6":
                    logger.info("Environment version is UCCX 11.6.");
                    return UCCX_11_6;
                case "12.0":
                    logger.info("Environment version is UCCX 12.0.");
                    return UCCX_12_0;
                case "12.5":
                    logger.info("Environment version is UCCX 12.5.");
                    return UCCX_12_5;
                case "12.6":
                    logger.info("Environment version is UCCX 12.6.");
                    return UCCX_12_6;
                default:
                    logger.info("Cannot recognize environment version: {}. Returning default version.", versionInfo);
                    return UCCX_NOT_SUPPORTED_VERSION;
            }
        } else {
            switch (versionInfo) {
                case "12.0":
                    logger.info("Environment version is UCCE 12.0.");
                    return UCCE_12_0;
                case "12.6":
                    logger.info("Environment version is UCCE 12.6.");
                    return UCCE_12_6;
                default:
                    logger.info("Cannot recognize environment version: {}. Returning default version.", versionInfo);
                    return UCCE_NOT_SUPPORTED_VERSION;
            }
        }
    }

    /**
     * Returns the VersionString attribute of the first dp:ProductVersion element, or the empty
     * initial value when anything fails. Every exception is caught, including the
     * NullPointerException thrown when the element or attribute is absent and item(0) or
     * getNamedItem returns null.
     */
    private String getProductVersionFromDiagnosticPortal() {
        String productVersion = "";
        String finesseDiagnosticPortalUrl = "%s/finesse-dp/rest/DiagnosticPortal/%s";
        try {
            org.w3c.dom.Document document = restClient.executeGetRequest(
                    adminUser, finesseDiagnosticPortalUrl, "GetProductVersion");
            productVersion = document.getDocumentElement()
                    .getElementsByTagName("dp:ProductVersion")
                    .item(0)
                    .getAttributes()
                    .getNamedItem("VersionString")
                    .getNodeValue();
        } catch (Exception e) {
            logger.error("Cannot retrieve product version data from diagnostic portal API. " +
                    "Returning default version.", e);
        }
        return productVersion;
    }

    private FinesseEnvironmentVersion getDefaultEnvironmentVersion(String deploymentType) {
        if (deploymentType.equalsIgnoreCase(UCCX_ENV.getName())) {
            return UCCX_NOT_SUPPORTED_VERSION;
        }
        return UCCE_NOT_SUPPORTED_VERSION;
    }
}
