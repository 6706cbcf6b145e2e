/*
 * Holds three regex strings for UCCX consult-event handling and creates them through a staged
 * builder. Each builder setter returns the next stage interface, so calls must run
 * setCtiPortsRegex, then setCtiRoutePointRegex, then setTranslatedDialedNrRegex, and only then
 * build. The constructor is private, so code outside this class gets instances only through the
 * builder. The three values end up in fields declared in FinesseConsultEvHandlerData.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

public class UccxConsultEvHandlerData extends FinesseConsultEvHandlerData {

    /**
     * Private so that UccxConsultEvHandlerDataBuilder.build() is the route for outside code; the
     * assigned fields come from the parent class.
     */
    private UccxConsultEvHandlerData(String queueCtiPortsRegex, String queueCtiRoutePointRegex, String
            translatedDialedNumberRegex) {
        this.queueCtiPortsRegex = queueCtiPortsRegex;
        this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
        this.translatedDialedNumberRegex = translatedDialedNumberRegex;
    }

    /**
     * The first stage offers only the CTI ports setter, so a caller of getInstance cannot set the
     * other values first or build early.
     */
    public interface UccxConsultEvHandlerDataCtiPortsRegex {
        UccxConsultEvHandlerDataCtiRoutePointRegex setCtiPortsRegex(String queueCtiPortsRegex);
    }

    public interface UccxConsultEvHandlerDataCtiRoutePointRegex {
        UccxConsultEvHandlerDataTranslatedDialedNrRegex setCtiRoutePointRegex(String queueCtiRoutePointRegex);
    }

    public interface UccxConsultEvHandlerDataTranslatedDialedNrRegex {
        UccxConsultEvHandlerDataCreator setTranslatedDialedNrRegex(String translatedDialedNumberRegex);
    }

    public interface UccxConsultEvHandlerDataCreator {
        UccxConsultEvHandlerData build();
    }

    /**
     * One object implements every stage and returns itself from each setter; the narrower return
     * types alone fix the order of calls.
     */
    public static class UccxConsultEvHandlerDataBuilder implements UccxConsultEvHandlerDataCtiPortsRegex,
            UccxConsultEvHandlerDataCtiRoutePointRegex, UccxConsultEvHandlerDataTranslatedDialedNrRegex,
            UccxConsultEvHandlerDataCreator {

        String queueCtiPortsRegex;
        String queueCtiRoutePointRegex;
        String translatedDialedNumberRegex;

        /**
         * Private, so getInstance is the entry point, and it hands back the object typed as the
         * first stage.
         */
        private UccxConsultEvHandlerDataBuilder() {}

        public static UccxConsultEvHandlerDataCtiPortsRegex getInstance() {
            return new UccxConsultEvHandlerDataBuilder();
        }

        @Override
        public UccxConsultEvHandlerDataCtiRoutePointRegex setCtiPortsRegex(String queueCtiPortsRegex) {
            this.queueCtiPortsRegex = queueCtiPortsRegex;
            return this;
        }

        @Override
        public UccxConsultEvHandlerDataTranslatedDialedNrRegex setCtiRoutePointRegex(String queueCtiRoutePointRegex) {
            this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
            return this;
        }

        @Override
        public UccxConsultEvHandlerDataCreator setTranslatedDialedNrRegex(String translatedDialedNumberRegex) {
            this.translatedDialedNumberRegex = translatedDialedNumberRegex;
            return this;
        }

        @Override
        public UccxConsultEvHandlerData build() {
            // The values are passed on unchecked, so a null given to a setter reaches the instance
            // as null.
            return new UccxConsultEvHandlerData(queueCtiPortsRegex, queueCtiRoutePointRegex,
                    translatedDialedNumberRegex);
        }
    }
}
