/*
 * Builds Ccm.User records from paged AXL SQL row sets. Each query runs through QueryPaginator
 * ordered by the user pkid, and every row is folded into a growing list. findOrAddUser finds the
 * row's user by pkid or appends a new one, and the row's line or device is merged in unless
 * already present, so repeated rows from the joins collapse into one user with distinct extensions
 * or devices. Built protobuf messages cannot change, so each merge rebuilds the user and writes it
 * back at the same index. Lookups are linear scans through IndexFinder.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the UCM end users over AXL SQL, with the lines associated to them or with the devices
 * they control. Devices whose name matches an excluded pattern or whose product is an excluded
 * type are left out.
 */
public class AxlUserRetriever {

    private static final Logger logger = LoggerFactory.getLogger(AxlUserRetriever.class);

    /**
     * Shared select list; the enduser pkid is aliased userpkid because the paginator orders pages
     * on it and findOrAddUser keys users by it.
     */
    private static final String USER_COLUMNS = "enduser.pkid as userpkid, enduser.userid, enduser.firstname, " +
            "enduser.lastname, enduser.mailid";

    /**
     * Application user name; retrieveUsersWithDevices counts this user's device associations to
     * fill each device's cti detail.
     */
    private final String username;
    private final IndexFinder indexFinder;
    private final QueryPaginator queryPaginator;
    /**
     * Patterns are applied with find, so they match anywhere in a device name unless anchored.
     */
    private final List<Pattern> excludeDeviceNames;
    private final List<String> excludeDeviceTypes;

    public AxlUserRetriever(String username,
                            IndexFinder indexFinder,
                            QueryPaginator queryPaginator,
                            List<Pattern> excludeDeviceNames,
                            List<String> excludeDeviceTypes) {
        this.username = username;
        this.indexFinder = indexFinder;
        this.queryPaginator = queryPaginator;
        this.excludeDeviceNames = excludeDeviceNames;
        this.excludeDeviceTypes = excludeDeviceTypes;
    }

    /**
     * Every end user with the lines associated to the user (endusernumplanmap). Users without a
     * line are not returned.
     */
    public Collection<Ccm.User> getUsersWithExtensions() throws Exception {
        // The inner joins mean an end user with no endusernumplanmap row produces no row at all
        // and is never added.
        final String query = "select " + USER_COLUMNS + ", numplan.pkid as numpkid, numplan.dnorpattern " +
                "from enduser join endusernumplanmap on endusernumplanmap.fkenduser = enduser.pkid " +
                "join numplan on endusernumplanmap.fknumplan = numplan.pkid";
        final List<Ccm.User> users = new ArrayList<>();
        // The consumer runs once per page and keeps appending to the same list; a failed page
        // throws out of this method with nothing returned.
        queryPaginator.paginateQuery(query, "userpkid", rows -> {
            for (Node row : XmlUtil.asList(rows)) {
                Map<String, String> values = toMap(row);
                int index = findOrAddUser(users, values);
                String number = values.get("dnorpattern");
                Ccm.User user = users.get(index);
                // A line already held by this user, matched by numplan pkid, is skipped, so
                // duplicate rows add nothing.
                boolean known = user.getExtensionsList().stream().anyMatch(e -> e.getId().equals(values.get("numpkid")));
                // findOrAddUser has already run, so a row with an empty number still leaves its
                // user in the list, only without this line.
                if (StringUtils.isNotEmpty(number) && !known) {
                    Ccm.Extension extension = Ccm.Extension.newBuilder()
                            .setId(values.getOrDefault("numpkid", ""))
                            .setNumber(number)
                            .build();
                    // The rebuilt user replaces the old message at the same index, keeping the
                    // positions findOrAddUser relies on.
                    users.set(index, user.toBuilder().addExtensions(extension).build());
                }
            }
        });
        logger.info("Retrieved {} users with extensions", users.size());
        return users;
    }

    /**
     * Every end user with the devices the user controls, each device with its lines. Only devices
     * of the given device profiles (typedeviceprofile monikers) count. Failures give an empty list.
     */
    public Collection<Ccm.User> getUsersWithDevices(List<String> deviceProfiles) {
        // A null or empty deviceProfiles list applies no profile filter.
        try {
            return retrieveUsersWithDevices(deviceProfiles, null);
        } catch (Exception e) {
            logger.error("Failed to retrieve users with devices", e);
            return Collections.emptyList();
        }
    }

    /**
     * The users that control the named device, with their devices limited to that one.
     */
    public List<Ccm.User> getUsersAssociatedWithDevice(List<String> deviceProfiles, String deviceName) {
        try {
            return retrieveUsersWithDevices(deviceProfiles, deviceName);
        } catch (Exception e) {
            logger.error("Failed to retrieve users associated with device {}", deviceName, e);
            return Collections.emptyList();
        }
    }

    /**
     * A null deviceName selects all controlled devices; a non-null one adds an exact-name
     * condition. Every value is put into the SQL as a quoted literal with its single quotes
     * doubled.
     */
    private List<Ccm.User> retrieveUsersWithDevices(List<String> deviceProfiles, String deviceName) throws Exception {
        // The cti column counts applicationuserdevicemap rows linking this device to the
        // configured application user. The left outer joins keep devices without a line, so the
        // result has one row per device and line, or a single row with empty line columns for a
        // lineless device.
        StringBuilder query = new StringBuilder("select " + USER_COLUMNS + ", device.pkid as devicepkid, " +
                "device.name as devicename, typeproduct.moniker, typeproduct.name as productname, " +
                "numplan.pkid as numpkid, numplan.dnorpattern as numdnorpattern, devicenumplanmap.numplanindex, " +
                "(select count(*) from applicationuserdevicemap aud join applicationuser au on au.pkid = aud.fkapplicationuser " +
                "where au.name = '" + escapeSqlLiteral(username) + "' and aud.fkdevice = device.pkid) as cti " +
                "from enduser join enduserdevicemap on enduserdevicemap.fkenduser = enduser.pkid " +
                "join device on enduserdevicemap.fkdevice = device.pkid " +
                "join typeproduct on typeproduct.enum = device.tkproduct " +
                "join typedeviceprofile on typedeviceprofile.enum = device.tkdeviceprofile " +
                "left outer join devicenumplanmap on devicenumplanmap.fkdevice = device.pkid " +
                "left outer join numplan on devicenumplanmap.fknumplan = numplan.pkid " +
                "where enduserdevicemap.tkuserassociation = 1");
        // Profiles are joined into an IN list, e.g. ["a", "b"] gives "in ('a','b')".
        if (deviceProfiles != null && !deviceProfiles.isEmpty()) {
            query.append(" and typedeviceprofile.moniker in (")
                    .append(deviceProfiles.stream().map(p -> "'" + escapeSqlLiteral(p) + "'").collect(Collectors.joining(",")))
                    .append(")");
        }
        if (deviceName != null) {
            query.append(" and device.name = '").append(escapeSqlLiteral(deviceName)).append("'");
        }

        final List<Ccm.User> users = new ArrayList<>();
        Consumer<NodeList> consumer = rows -> {
            for (Node row : XmlUtil.asList(rows)) {
                Map<String, String> values = toMap(row);
                // Excluded devices are dropped before findOrAddUser, so a user whose only devices
                // are excluded is not returned at all.
                if (isExcluded(values.get("devicename"), values.get("moniker"))) {
                    continue;
                }
                int userIndex = findOrAddUser(users, values);
                users.set(userIndex, addDeviceRow(users.get(userIndex), values));
            }
        };
        queryPaginator.paginateQuery(query.toString(), "userpkid", consumer);
        logger.info("Retrieved {} users with devices", users.size());
        return users;
    }

    /**
     * Adds the row's device to the user, or the row's line to a device the user already has.
     */
    private Ccm.User addDeviceRow(Ccm.User user, Map<String, String> values) {
        // The device list is copied so one device can be replaced or appended before the user is
        // rebuilt with clearDevices and addAllDevices.
        List<Ccm.Device> devices = new ArrayList<>(user.getDevicesList());
        String devicePkid = values.getOrDefault("devicepkid", "");
        // Devices are matched by pkid; a second row for a known device only adds that row's line.
        int deviceIndex = indexFinder.findIndex(devices, d -> d.getId().equals(devicePkid));
        Ccm.Device.Builder deviceBuilder;
        if (deviceIndex < 0) {
            deviceBuilder = Ccm.Device.newBuilder()
                    .setId(devicePkid)
                    .setName(values.getOrDefault("devicename", ""))
                    .putDeviceDetailMap("moniker", values.getOrDefault("moniker", ""))
                    .putDeviceDetailMap("productName", values.getOrDefault("productname", ""))
                    .putDeviceDetailMap("cti", parseCTIValue(values.getOrDefault("cti", "")));
        } else {
            deviceBuilder = devices.get(deviceIndex).toBuilder();
        }
        String numPkid = values.get("numpkid");
        // For a lineless device the outer join leaves numdnorpattern empty, so no extension is
        // added and the device keeps no lines.
        boolean knownLine = deviceBuilder.getExtensionsList().stream().anyMatch(e -> e.getId().equals(numPkid));
        if (StringUtils.isNotEmpty(values.get("numdnorpattern")) && !knownLine) {
            deviceBuilder.addExtensions(Ccm.Extension.newBuilder()
                    .setId(numPkid)
                    .setNumber(values.get("numdnorpattern"))
                    .putExtensionDetailMap("numplanindex", values.getOrDefault("numplanindex", "")));
        }
        if (deviceIndex < 0) {
            devices.add(deviceBuilder.build());
        } else {
            devices.set(deviceIndex, deviceBuilder.build());
        }
        return user.toBuilder().clearDevices().addAllDevices(devices).build();
    }

    /**
     * Device types are compared by exact moniker; names are searched with each pattern, so a
     * pattern "Test" excludes a device named "MyTestPhone". Empty names and monikers are never
     * excluded by that check.
     */
    private boolean isExcluded(String deviceName, String moniker) {
        if (StringUtils.isNotEmpty(moniker) && excludeDeviceTypes.contains(moniker)) {
            return true;
        }
        return StringUtils.isNotEmpty(deviceName)
                && excludeDeviceNames.stream().anyMatch(pattern -> pattern.matcher(deviceName).find());
    }

    /**
     * Returns the index of the user with the row's userpkid, appending a user built from the row's
     * id, name and mail columns when none exists yet; the new user starts with no lines or
     * devices.
     */
    private int findOrAddUser(List<Ccm.User> users, Map<String, String> values) {
        String userPkid = values.getOrDefault("userpkid", "");
        int index = indexFinder.findIndex(users, u -> u.getId().equals(userPkid));
        if (index < 0) {
            users.add(Ccm.User.newBuilder()
                    .setId(userPkid)
                    .setUsername(values.getOrDefault("userid", ""))
                    .setFirstName(values.getOrDefault("firstname", ""))
                    .setLastName(values.getOrDefault("lastname", ""))
                    .setEmail(values.getOrDefault("mailid", ""))
                    .build());
            index = users.size() - 1;
        }
        return index;
    }

    /**
     * Column elements of one row, keyed by lower-case name.
     */
    private static Map<String, String> toMap(Node row) {
        // Lower-casing lets lookups use fixed lower-case keys whatever case the reply's element
        // names have; a repeated column name keeps its last value.
        Map<String, String> values = new HashMap<>();
        for (Node column : XmlUtil.asList(row.getChildNodes())) {
            values.put(column.getNodeName().toLowerCase(), column.getTextContent());
        }
        return values;
    }

    /**
     * Digit strings become "true" when above zero, e.g. "2" gives "true" and "0" gives "false";
     * any other text, the empty string included, is kept as it is.
     */
    private static String parseCTIValue(final String cti) {
        if (StringUtils.isNumeric(cti)) {
            return String.valueOf(Integer.parseInt(cti) > 0);
        }
        return cti;
    }

    /**
     * Doubles single quotes so the value stays one SQL string literal, e.g. a'b becomes a''b; null
     * stays null.
     */
    private static String escapeSqlLiteral(final String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
