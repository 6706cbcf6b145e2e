/*
 * Reads the field list once, at construction, so later config changes are not seen.
 * addUserCallData looks up the user owning the call's extension in PhoneSystemManager's
 * extension-to-user map, keyed by extension number. It then adds each listed field that has a
 * value and is not yet present, as USER call data.
 */
package com.evbenex.tcc.manager;

import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds fields of the user who owns a call's extension to the call's data, so the cloud gets them with
 * the call event. The fields are named in "app.calldata.user.fields" (comma separated): "id",
 * "username", "firstName", "lastName", "email", or a key of the user's detail map. A field the call
 * data already holds (from the switch or an earlier event) is left as it is; empty values are skipped.
 */
public class UserFieldExtractor {

    private static final Logger logger = LoggerFactory.getLogger(UserFieldExtractor.class);

    static final String USER_FIELDS_KEY = "app.calldata.user.fields";

    /**
     * Empty when the setting is missing or blank, which turns addUserCallData into a no-op.
     */
    private final List<String> userFields = new ArrayList<>();

    public UserFieldExtractor(ConfigurationHolder config) {
        String fields = config.getString(USER_FIELDS_KEY, "");
        // For example, "email, costCenter,," gives ["email", "costCenter"]; blank pieces are
        // dropped and the rest trimmed.
        for (String field : fields.split(",")) {
            if (StringUtils.isNotBlank(field)) {
                userFields.add(field.trim());
            }
        }
        logger.info("User fields added to call data: {}", userFields);
    }

    public void addUserCallData(TenfoldCall<?> tfCall) {
        // Returns early when nothing is configured, when there is no call, or when the call has no
        // extension to look up a user by.
        if (userFields.isEmpty() || tfCall == null || tfCall.getExtension() == null) {
            return;
        }
        Ccm.User user = PhoneSystemManager.getInstance().getExtensionUserMap().get(tfCall.getExtension().getNumber());
        if (user == null) {
            logger.debug("No user owns extension {}, no user fields added", tfCall.getExtension().getNumber());
            return;
        }
        for (String field : userFields) {
            String value = getUserField(user, field);
            // Checked against the call data as it stands at each step, so a field added earlier in
            // this loop also counts. A name listed twice in the config is added only once.
            if (StringUtils.isNotEmpty(value) && !hasKey(tfCall.getCallData(), field)) {
                tfCall.addCallData(field, value, CallData.CallDataSource.USER);
            }
        }
    }

    private static boolean hasKey(Collection<CallData> callData, String key) {
        // Call data that is null counts as not holding the key.
        return callData != null && callData.stream().anyMatch(data -> key.equals(data.getKey()));
    }

    private static String getUserField(Ccm.User user, String field) {
        switch (field) {
            case "id":
                return user.getId();
            case "username":
                return user.getUsername();
            case "firstName":
                return user.getFirstName();
            case "lastName":
                return user.getLastName();
            case "email":
                return user.getEmail();
            default:
                // Any other name is looked up in the user's detail map; an absent key gives null,
                // which the caller skips. The five built-in names win over a detail key of the
                // same name.
                return user.getUserDetailMapMap().get(field);
        }
    }
}
