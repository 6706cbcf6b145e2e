/*
 * Adapts the Finesse integration for UCCE by swapping in a UCCE-specific REST client and by
 * filling in a user's ID from the server. getUpdateUser looks the user up through the client
 * returned by FinesseUtils, using the inherited admin user. It then returns a copy of the given
 * user with that ID set.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.ucce;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseUtils;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CiscoUcceAdapter extends CiscoFinesseAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUcceAdapter.class);

    public CiscoUcceAdapter() {
        super();
    }

    @Override
    protected UcceRestClient getRestClient() {
        // Each call builds a new client, pointed at the primary host from the inherited Finesse
        // configuration.
        return new UcceRestClient(super.getCiscoFinesseConfig().getPrimaryHost());
    }

    @Override
    protected Ccm.User getUpdateUser(Ccm.User user) {
        String userID = "";
        Ccm.User updatedUser = null;

        // On a parser, SAX or I/O failure the error is logged and null is returned. The debug line
        // after the catch then logs an empty userID.
        try {
            userID = FinesseUtils.getRestClient(getCiscoFinesseConfig()).getUser(user, adminUser).getId();
            updatedUser = Ccm.User.newBuilder(user).setId(userID).build();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            logger.error("getUpdateUser(): there is a problem to receive userId from API.", e);
        }

        logger.debug("getUpdateUser(): UCCE userId information updated into user object: " + userID);

        return updatedUser;
    }
}
