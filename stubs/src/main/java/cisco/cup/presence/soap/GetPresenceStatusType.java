/*
 * Stand-in for the types generated from the Cisco IM and Presence SOAP WSDL (cisco.cup.presence.soap): only the members TCC calls.
 */
package cisco.cup.presence.soap;

public enum GetPresenceStatusType {

    AVAILABLE("Available"),
    BUSY("Busy"),
    DND("DND"),
    AWAY("Away"),
    UNAVAILABLE("Unavailable"),
    VACATION("Vacation");

    private final String value;

    GetPresenceStatusType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static GetPresenceStatusType fromValue(String value) {
        for (GetPresenceStatusType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
