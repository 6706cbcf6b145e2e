package com.evbenex.tcc.phonesystem.stateDb.model;

import com.evbenex.tcc.tfcloud.Ccm;

/**
 * This class contains additional information about {@link Ccm.User} useful in IVR apps.
 */
public class IvrData {
    private static final String INVALID_USER_EXCEPTION =
            "Invalid user parameter! Cannot create IvrData from null Ccm.User.";
    /**
     * Public mutable fields, and either may be null. AgentEntity copies them into its own columns
     * rather than keeping this object.
     */
    public String language;
    public String userName;

    public IvrData() {
    }

    public IvrData(String language, String userName) {
        this.language = language;
        this.userName = userName;
    }


    /**
     * Should be used to convert Ccm.User instance into IvrData instance.
     *
     * @param user The given Ccm.User instance
     * @return {@link IvrData} instance extracted from Ccm.user.
     */
    public static IvrData getIvrDataFromUser(Ccm.User user) {
        // A null user is rejected. A missing map key gives a null field, and a non-String value
        // fails the cast.
        if (user == null) {
            throw new IllegalArgumentException(INVALID_USER_EXCEPTION);
        }
        String ivrUsername = (String) user.getUserDetailMapMap().get("username");
        String ivrLanguage = (String) user.getUserDetailMapMap().get("language");
        return new IvrData(ivrLanguage, ivrUsername);
    }
}
