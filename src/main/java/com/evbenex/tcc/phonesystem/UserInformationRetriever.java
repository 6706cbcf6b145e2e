/*
 * Chooses which of a user's extensions or devices calls act on. Both public getters null-check the
 * user and hand their list to one generic picker. The picker logs a warning and returns null when
 * there is nothing to pick, and warns but still picks when there are several.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.tfcloud.Ccm;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the extension and the device a user acts on. A user with one extension (device) gives that one;
 * with several, the first that is set is taken; a null user or an empty list gives null.
 */
public class UserInformationRetriever {

    private static final Logger logger = LoggerFactory.getLogger(UserInformationRetriever.class);

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private UserInformationRetriever() {
    }

    public static Ccm.Extension getPrimaryExtension(Ccm.User user) {
        if (user == null) {
            return null;
        }
        return getPrimary(user.getExtensionsList(), "extension", user.getUsername());
    }

    public static Ccm.Device getPrimaryDevice(Ccm.User user) {
        if (user == null) {
            return null;
        }
        return getPrimary(user.getDevicesList(), "device", user.getUsername());
    }

    private static <E> E getPrimary(List<E> list, String what, String username) {
        if (list == null || list.isEmpty()) {
            logger.warn("Failed get primary {} of user {}. Reason: list is empty", what, username);
            return null;
        }
        // Several entries are only warned about; the pick below still takes one of them.
        if (list.size() > 1) {
            logger.warn("User {} has {} {}s, taking the first one", username, list.size(), what);
        }
        // Null entries are skipped, so [null, ext2] gives ext2 and a list holding only nulls gives
        // null. The size check above counts the nulls too, so [null, ext2] still logs the warning.
        return list.stream().filter(Objects::nonNull).findFirst().orElse(null);
    }
}
