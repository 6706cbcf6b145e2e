/*
 * Carries what a UCCE consult-event handler is given: three number-matching regexes held in
 * inherited fields, plus the host, admin user, proxy data, an extension cache and the map of blind
 * transfers. Instances come only from the nested step builder. Its interfaces force the regexes
 * and the blind-transfer map to be supplied in a fixed order before the optional values and build
 * become reachable. equals compares the regexes through inherited helpers and the five own fields,
 * while hashCode mixes super.hashCode() with the same five fields.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.tfcloud.Ccm.User;

import java.util.Map;
import java.util.Objects;

public class UcceConsultEvHandlerData extends FinesseConsultEvHandlerData {

    private final String currentHost;
    private final User adminUser;
    private final ProxyData proxyData;
    private final Map<String, User> extensionCache;
    private final Map<String, UcceBlindTransferDetails> ucceBlindTransferData;

    /**
     * Private, so the builder is the only way to create an instance; the first three values go to
     * fields declared in FinesseConsultEvHandlerData, which must be visible here.
     */
    private UcceConsultEvHandlerData(
            String queueCtiPortsRegex,
            String queueCtiRoutePointRegex,
            String translatedDialedNumberRegex,
            String currentHost,
            User adminUser,
            ProxyData proxyData,
            Map<String, User> extensionCache,
            Map<String, UcceBlindTransferDetails> ucceBlindTransferData) {
        this.queueCtiPortsRegex = queueCtiPortsRegex;
        this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
        this.translatedDialedNumberRegex = translatedDialedNumberRegex;
        this.currentHost = currentHost;
        this.adminUser = adminUser;
        this.proxyData = proxyData;
        this.extensionCache = extensionCache;
        this.ucceBlindTransferData = ucceBlindTransferData;
    }

    public String getCurrentHost() {
        return currentHost;
    }

    public User getAdminUser() {
        return adminUser;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }

    public Map<String, User> getExtensionCache() {
        return extensionCache;
    }

    public Map<String, UcceBlindTransferDetails> getUcceBlindTransferData() {
        return ucceBlindTransferData;
    }

    @Override
    public String toString() {
        return "UcceConsultEvHandlerData{" +
                "currentHost='" + currentHost + '\'' +
                ", adminUser=" + adminUser +
                ", proxyData=" + proxyData +
                ", extensionCache=" + extensionCache +
                ", ucceBlindTransferData=" + ucceBlindTransferData +
                ", queueCtiPortsRegex='" + queueCtiPortsRegex + '\'' +
                ", queueCtiRoutePointRegex='" + queueCtiRoutePointRegex + '\'' +
                ", translatedDialedNumberRegex='" + translatedDialedNumberRegex + '\'' +
                '}';
    }

    private boolean equalsCurrentHost(UcceConsultEvHandlerData object) {
        return Objects.equals(currentHost, object.currentHost);
    }

    private boolean equalsAdminUser(UcceConsultEvHandlerData object) {
        return Objects.equals(adminUser, object.adminUser);
    }

    /**
     * ProxyData does not override equals, so this is an identity test: separate ProxyData objects
     * with the same host and credentials are unequal.
     */
    private boolean equalsProxyData(UcceConsultEvHandlerData object) {
        return Objects.equals(proxyData, object.proxyData);
    }

    private boolean equalsExtensionCache(UcceConsultEvHandlerData object) {
        return Objects.equals(extensionCache, object.extensionCache);
    }

    /**
     * Map equality compares values with UcceBlindTransferDetails.equals, so separate maps holding
     * equal details match.
     */
    private boolean equalsUcceBlindTransferData(UcceConsultEvHandlerData object) {
        return Objects.equals(ucceBlindTransferData, object.ucceBlindTransferData);
    }

    /**
     * Evaluation stops at the first mismatch, with the regexes checked first.
     */
    protected boolean equalsConsultEvHandlerData(UcceConsultEvHandlerData object) {
        return equalsQueueCtiPortsRegex(object)
                && equalsQueueCtiRoutePointRegex(object)
                && equalsTranslatedDialedNumberRegex(object)
                && equalsCurrentHost(object)
                && equalsProxyData(object)
                && equalsAdminUser(object)
                && equalsExtensionCache(object)
                && equalsUcceBlindTransferData(object);
    }

    /**
     * The exact class check means an instance of a subclass is never equal to one of this class,
     * whichever side equals is called on.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        }
        var that = (UcceConsultEvHandlerData) object;
        return equalsConsultEvHandlerData(that);
    }

    /**
     * Includes super.hashCode() next to the five own fields; equals does not call super.equals, so
     * the two stay consistent only while the inherited hash depends on nothing beyond the three
     * regexes compared there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                super.hashCode(),
                currentHost,
                adminUser,
                proxyData,
                extensionCache,
                ucceBlindTransferData
        );
    }

    /**
     * First step: getInstance exposes only this view, so the ports regex must be set before
     * anything else.
     */
    public interface UcceConsultEvHandlerDataCtiPortsRegex {
        UcceConsultEvHandlerDataCtiRoutePointRegex setCtiPortsRegex(String queueCtiPortsRegex);
    }

    public interface UcceConsultEvHandlerDataCtiRoutePointRegex {
        UcceConsultEvHandlerDataTranslatedDialedNrRegex setCtiRoutePointRegex(String queueCtiRoutePointRegex);
    }

    public interface UcceConsultEvHandlerDataTranslatedDialedNrRegex {
        UcceConsultEvHandlerDataBlindTransferData setTranslatedDialedNrRegex(String translatedDialedNumberRegex);
    }

    /**
     * Last required step; only its return type exposes the optional setters and build.
     */
    public interface UcceConsultEvHandlerDataBlindTransferData {
        UcceConsultEvHandlerDataCreator setBlindTransferData(Map<String, UcceBlindTransferDetails> blindTransferData);
    }

    /**
     * Final stage: the four setters are optional and may be called in any order or repeated;
     * anything not set reaches the built object as null.
     */
    public interface UcceConsultEvHandlerDataCreator {
        UcceConsultEvHandlerDataCreator setCurrentHost(String currentHost);

        UcceConsultEvHandlerDataCreator setAdminUser(User adminUser);

        UcceConsultEvHandlerDataCreator setProxyData(ProxyData proxyData);

        UcceConsultEvHandlerDataCreator setExtensionCache(Map<String, User> extensionCache);

        UcceConsultEvHandlerData build();
    }

    /**
     * One mutable object implements every step, so each step returns this. The fields are
     * package-private, so code in this package can also set them directly and skip the order.
     */
    public static class UcceConsultEvHandlerDataBuilder implements
            UcceConsultEvHandlerDataCtiPortsRegex,
            UcceConsultEvHandlerDataCtiRoutePointRegex,
            UcceConsultEvHandlerDataTranslatedDialedNrRegex,
            UcceConsultEvHandlerDataBlindTransferData,
            UcceConsultEvHandlerDataCreator {
        String queueCtiPortsRegex;
        String queueCtiRoutePointRegex;
        String translatedDialedNumberRegex;
        String currentHost;
        User adminUser;
        ProxyData proxyData;
        Map<String, User> extensionCache;
        Map<String, UcceBlindTransferDetails> blindTransferData;

        private UcceConsultEvHandlerDataBuilder() {
        }

        /**
         * The static return type hides every setter except setCtiPortsRegex.
         */
        public static UcceConsultEvHandlerDataCtiPortsRegex getInstance() {
            return new UcceConsultEvHandlerData.UcceConsultEvHandlerDataBuilder();
        }

        @Override
        public UcceConsultEvHandlerDataCtiRoutePointRegex setCtiPortsRegex(String queueCtiPortsRegex) {
            this.queueCtiPortsRegex = queueCtiPortsRegex;
            return this;
        }

        @Override
        public UcceConsultEvHandlerDataTranslatedDialedNrRegex setCtiRoutePointRegex(String queueCtiRoutePointRegex) {
            this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
            return this;
        }

        @Override
        public UcceConsultEvHandlerDataBlindTransferData setTranslatedDialedNrRegex(String translatedDialedNumberRegex) {
            this.translatedDialedNumberRegex = translatedDialedNumberRegex;
            return this;
        }

        @Override
        public UcceConsultEvHandlerDataCreator setBlindTransferData(Map<String, UcceBlindTransferDetails> blindTransferData) {
            this.blindTransferData = blindTransferData;
            return this;
        }

        /**
         * The creator setters narrow their return type to the concrete builder, so a caller
         * chaining from them sees every step setter again and could reset a required value.
         */
        @Override
        public UcceConsultEvHandlerData.UcceConsultEvHandlerDataBuilder setCurrentHost(String currentHost) {
            this.currentHost = currentHost;
            return this;
        }

        @Override
        public UcceConsultEvHandlerData.UcceConsultEvHandlerDataBuilder setAdminUser(User adminUser) {
            this.adminUser = adminUser;
            return this;
        }

        @Override
        public UcceConsultEvHandlerData.UcceConsultEvHandlerDataBuilder setProxyData(ProxyData proxyData) {
            this.proxyData = proxyData;
            return this;
        }

        @Override
        public UcceConsultEvHandlerData.UcceConsultEvHandlerDataBuilder setExtensionCache(Map<String, User> extensionCache) {
            this.extensionCache = extensionCache;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new instance from the current field values,
         * sharing the same maps and objects by reference.
         */
        @Override
        public UcceConsultEvHandlerData build() {
            return new UcceConsultEvHandlerData(queueCtiPortsRegex, queueCtiRoutePointRegex, translatedDialedNumberRegex,
                    currentHost, adminUser, proxyData, extensionCache, blindTransferData);
        }
    }
}
