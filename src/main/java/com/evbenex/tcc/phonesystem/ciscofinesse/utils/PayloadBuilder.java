/*
 * Builds the XML request bodies that are sent for agent login and logout and for dialog actions
 * (blind transfer, transfer, consult call, conference). Each method returns a fresh string, and
 * each caller value is placed into its element exactly as given. The dialog bodies separate lines
 * with CRLF, while the two user bodies are one line padded with spaces.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

public class PayloadBuilder {

    public static String getLogoutPayload() {
        return "<User>" +
                "   <state>LOGOUT</state>" +
                "</User>";
    }

    /**
     * The format arguments run target first, so targetExtension fills toAddress and
     * sourceExtension fills targetMediaAddress. For example, source "1001" and target "2002" give
     * toAddress 2002 and targetMediaAddress 1001. The three dialog builders below use the same
     * order.
     */
    public static String getBlindTransferPayload(String sourceExtension, String targetExtension) {
        return String.format("<Dialog>\r\n" +
                "   <requestedAction>TRANSFER_SST</requestedAction>\r\n" +
                "   <toAddress>%s</toAddress>\r\n" +
                "   <targetMediaAddress>%s</targetMediaAddress>\r\n" +
                "</Dialog>", targetExtension, sourceExtension);
    }

    public static String getTransferPayload(String sourceExtension, String targetExtension) {
        return String.format("<Dialog>\r\n" +
                "   <requestedAction>TRANSFER</requestedAction>\r\n" +
                "   <toAddress>%s</toAddress>\r\n" +
                "   <targetMediaAddress>%s</targetMediaAddress>\r\n" +
                "</Dialog>", targetExtension, sourceExtension);
    }

    public static String getConsultCallPayload(String sourceExtension, String targetExtension) {
        return String.format("<Dialog>\r\n" +
                "   <requestedAction>CONSULT_CALL</requestedAction>\r\n" +
                "   <toAddress>%s</toAddress>\r\n" +
                "   <targetMediaAddress>%s</targetMediaAddress>\r\n" +
                "</Dialog>", targetExtension, sourceExtension);
    }

    public static String getConferenceCallPayload(String sourceExtension, String targetExtension) {
        return String.format("<Dialog>\r\n" +
                "   <requestedAction>CONFERENCE</requestedAction>\r\n" +
                "   <toAddress>%s</toAddress>\r\n" +
                "   <targetMediaAddress>%s</targetMediaAddress>\r\n" +
                "</Dialog>", targetExtension, sourceExtension);
    }

    /**
     * The number argument becomes the extension element of a LOGIN state change.
     */
    public static String getLoginPayload(String number) {
        return String.format("<User>" +
                "   <state>LOGIN</state>" +
                "   <extension>%s</extension>" +
                "</User>", number);
    }

}
