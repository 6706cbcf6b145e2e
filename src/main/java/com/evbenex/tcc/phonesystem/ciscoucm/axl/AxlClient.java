/*
 * Reads phone-system configuration from a Cisco UCM server over AXL. It sends SQL queries through
 * a SOAP sender and turns the XML rows into strings, sets, maps and Ccm device and extension
 * messages. Each public query method builds an SQL string and hands it, with a column name and a
 * NodeList consumer, to the QueryPaginator. The consumer walks the row nodes and fills a
 * collection or builders captured from the enclosing method. The sender is taken from the
 * paginator, so both share one AxlProperties, whose host index checkAXLConnection advances after a
 * failed probe.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import com.evbenex.tcc.phonesystem.ConnectionStatus;
import com.evbenex.tcc.phonesystem.ciscoucm.login.AxlData;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SOAPMessageSender;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.impl.ConcurrentHashSet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance is bound to one paginator and its sender. The username is copied once at
 * construction, so a later change to the username on the shared properties does not reach the
 * queries built here.
 */
public class AxlClient {

    private static final Logger logger = LoggerFactory.getLogger(AxlClient.class);

    private final String username;

    /**
     * Starts as the configured version and is replaced by the result of the version lookup in the
     * constructor when that lookup succeeds.
     */
    private String axlVersion;

    private final SOAPMessageSender soapMessageSender;

    private final IndexFinder indexFinder;

    private final QueryPaginator queryPaginator;

    public AxlClient(IndexFinder indexFinder, QueryPaginator queryPaginator) {
        // The sender comes from the paginator rather than a separate argument, so queries sent
        // directly here and queries paginated there use the same sender and the same
        // AxlProperties.
        this.soapMessageSender = queryPaginator.getSoapMessageSender();
        final AxlProperties axlProperties = soapMessageSender.getAxlProperties();
        this.username = axlProperties.username;
        this.axlVersion = axlProperties.axlVersion;
        this.indexFinder = indexFinder;
        AxlVersionFinder axlVersionFinder = new AxlVersionFinder(soapMessageSender);
        this.queryPaginator = queryPaginator;
        logger.info("Initialized AXL Client: {}", this);
        // A failing version lookup is logged and swallowed, leaving axlVersion at the configured
        // value, so a lookup failure does not abort construction.
        try {
            // get the axl version
            axlVersion = axlVersionFinder.findAxlVersion(axlVersion);
        } catch (Exception e) {
            logger.error("Failed check version of AXL Client", e);
        }
    }

    public ConnectionStatus checkAXLConnection() {
        String query = "select first 1 * from typeproduct";
        // Starts as DISCONNECTED, so a thrown exception falls through to the host switch below.
        // Each failed probe advances the shared properties one host, wrapping to the first after
        // the last, so repeated calls cycle through the configured hosts.
        ConnectionStatus status = ConnectionStatus.DISCONNECTED;
        try {
            // send a trivial query to test the connection
            SOAPMessage soapMessageReply = soapMessageSender.sendSQLMessage(query);
            // Any non-null reply counts as connected; the returned rows are not inspected.
            status = soapMessageReply != null ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
        } catch (Exception e) {
            logger.error("Getting version failed", e);
        }
        // if disconnected, set the next host
        if (status == ConnectionStatus.DISCONNECTED) {
            // get the axl properties
            AxlProperties axlProperties = soapMessageSender.getAxlProperties();
            // set the next host
            axlProperties.setNextHost();
        }
        return status;
    }

    /**
     * Fills only the ring-group set of a new AxlData. Query failures are already absorbed by
     * getRingGroups, so this returns an AxlData even when AXL is unreachable.
     */
    public AxlData getAxlData() {
        final AxlData axlData = new AxlData();
        axlData.setRingGroups(getRingGroups());
        return axlData;
    }

    /**
     * Collects the dnorpattern of each number-plan entry reached from a line group with the given
     * distribution algorithm, through its route list, device and device-number-plan mapping.
     * Duplicates collapse because the result is a HashSet.
     */
    public Set<String> getRingGroups() {
        final String query =
                "select numplan.dnorpattern from linegroup join routelist on linegroup.pkid = routelist.fklinegroup join device on routelist.fkdevice = device.pkid join devicenumplanmap on device.pkid = devicenumplanmap.fkdevice join numplan on devicenumplanmap.fknumplan = numplan.pkid where linegroup.tkdistributealgorithm = 4";

        final Set<String> ringGroups = new HashSet<>();

        // Each child of the delivered list is one row and its children are column elements. They
        // are matched by name ignoring case, so the loop does not depend on column order.
        Consumer<NodeList> nodeListConsumer = children -> {
            for (int i = 0; i < children.getLength(); i++) {
                final Node deviceNode = children.item(i);
                final NodeList deviceNodeAttr = deviceNode.getChildNodes();
                for (int j = 0; j < deviceNodeAttr.getLength(); j++) {
                    final Node deviceNodeAttrNode = deviceNodeAttr.item(j);
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnorpattern"))
                        ringGroups.add(deviceNodeAttrNode.getTextContent());
                }
            }
        };
        try {
            // A failure is logged here, and the set keeps whatever rows arrived before it,
            // possibly none.
            queryPaginator.paginateQuery(query, "dnorpattern", nodeListConsumer);
        } catch (Exception e) {
            logger.error("Retrieving ring groups failed", e);
        }

        return ringGroups;
    }

    // Gets Devices

    public Collection<Ccm.Device> getDevices() throws Exception {
        // Returns one Ccm.Device per distinct device pkid, each carrying every extension it maps
        // to. The query yields one row per device and number-plan pairing. The cti column counts
        // the links between the device and the application user named by username. Unlike
        // getRingGroups, errors from the paginator propagate to the caller.
        List<Ccm.Device> devices = new ArrayList<>();
        // create a variable to store the query string
        final String query = String.format("select numplan.pkid as numpkid, " +
                "numplan.dnorpattern as numdnorpattern, " +
                "devicenumplanmap.numplanindex, " +
                "device.pkid as devicepkid, " +
                "device.name as devicename, " +
                "typeproduct.moniker, " +
                "typeproduct.name as productname, " +
                "(select count(*) from applicationuserdevicemap aud join applicationuser au on au.pkid=aud.fkapplicationuser where au.name='%s' and fkdevice=device.pkid) as cti " +
                "from device " +
                "join typeproduct on typeproduct.enum=device.tkproduct " +
                "join devicenumplanmap on devicenumplanmap.fkdevice=device.pkid " +
                "join numplan on devicenumplanmap.fknumplan=numplan.pkid", escapeSqlLiteral(username));

        // create the builders
        final Ccm.Device.Builder deviceBuilder = Ccm.Device.newBuilder();
        // The builders are created once and reused for every row, so each row must clear them
        // first. Otherwise a value such as a device name from the previous row would leak into a
        // row where that column is missing.
        final Ccm.Extension.Builder extensionBuilder = Ccm.Extension.newBuilder();
        final StringBuilder ctiBuilder = new StringBuilder();
        final StringBuilder numPlanIndexBuilder = new StringBuilder();

        // create the consumer for the node list
        Consumer<NodeList> nodeListConsumer = (nodeList) -> {
            // convert to a linked list
            List<Node> nodeLinkedList = XmlUtil.asList(nodeList);
            // loop through the list
            for (Node node : nodeLinkedList) {
                // clear the builders
                deviceBuilder.clear();
                extensionBuilder.clear();
                // The cti and index buffers are appended to rather than set, so resetting their
                // length keeps one row's value from being joined onto the next, e.g. 1 then 2
                // becoming 12.
                ctiBuilder.setLength(0);
                numPlanIndexBuilder.setLength(0);

                // get the node properties
                final NodeList queryNodeAttr =
                        node.getChildNodes();

                // run iterations
                for (int j = 0; j < queryNodeAttr.getLength(); j++) {
                    final Node item = queryNodeAttr.item(j);
                    // apply the node values
                    applyNodeValues(deviceBuilder, extensionBuilder, ctiBuilder, numPlanIndexBuilder, item);
                }
                // update the devices
                updateForGetDevices(devices, deviceBuilder, extensionBuilder, ctiBuilder, numPlanIndexBuilder);
            }
        };
        // paginate the query
        queryPaginator.paginateQuery(query, "numpkid", nodeListConsumer);

        // return the devices
        return devices;
    }

    /**
     * Routes one column element to the matching builder. The cti and numplanindex values are
     * buffered as text because they become detail-map entries only when the row is merged.
     */
    private void applyNodeValues(final Ccm.Device.Builder deviceBuilder,
                                 final Ccm.Extension.Builder extensionBuilder,
                                 final StringBuilder ctiBuilder,
                                 final StringBuilder numPlanIndexBuilder,
                                 final Node node) {
        applyNodeValueIfNotNull(node, "devicepkid", deviceBuilder::setId);
        applyNodeValueIfNotNull(node, "devicename", deviceBuilder::setName);
        applyNodeValueIfNotNull(node, "numpkid", extensionBuilder::setId);
        applyNodeValueIfNotNull(node, "numdnorpattern", extensionBuilder::setNumber);
        applyNodeValueIfNotNull(node, "moniker", it -> deviceBuilder.putDeviceDetailMap("moniker", it));
        applyNodeValueIfNotNull(node, "productname", it -> deviceBuilder.putDeviceDetailMap("productName", it));
        applyNodeValueIfNotNull(node, "cti", ctiBuilder::append);
        applyNodeValueIfNotNull(node, "numplanindex", numPlanIndexBuilder::append);
    }

    /**
     * Merges one row into the device list. Example: a row (device D1, extension E1, index 1, cti
     * 1) creates D1 with detail cti=true and extension E1 with numplanindex 1. A following row
     * (D1, E2, index 2) finds D1 and appends E2 with numplanindex 2. A repeated pair adds nothing,
     * and the cti detail comes only from the first row seen for a device.
     */
    private void updateForGetDevices(List<Ccm.Device> devices,
                         Ccm.Device.Builder deviceBuilder,
                         Ccm.Extension.Builder extensionBuilder,
                         StringBuilder ctiBuilder,
                         StringBuilder numPlanIndexBuilder) {
        int index = indexFinder.findIndex(devices, it -> it.getId().equals(deviceBuilder.getId()));

        if (index > -1) {
            Ccm.Device device = devices.get(index);
            List<Ccm.Extension> extensionsList = device.getExtensionsList();
            int extensionIndex =
                    indexFinder.findIndex(extensionsList, it -> it.getId().equals(extensionBuilder.getId()));
            // A negative index means not found. The stored device is rebuilt through toBuilder
            // with the extra extension and written back at the same position, because the list
            // holds built devices, not builders.
            if (extensionIndex < 0) {
                extensionBuilder.putExtensionDetailMap("numplanindex", numPlanIndexBuilder.toString());
                device = device.toBuilder().addExtensions(extensionBuilder.build()).build();
                devices.set(index, device);
            }
        } else {
            // Building leaves the reused builders' content in place; the clear at the start of the
            // next row is what resets them.
            deviceBuilder.putDeviceDetailMap("cti",
                parseCTIValue(ctiBuilder.toString()));
            extensionBuilder.putExtensionDetailMap("numplanindex", numPlanIndexBuilder.toString());
            deviceBuilder.addExtensions(extensionBuilder.build());
            devices.add(deviceBuilder.build());
        }
    }

    // Get Route Partitions

    /**
     * Run the paginated query over the alternate numbers
     *
     * @return the collection of route partitions
     */
    public Collection<String> getRoutePartitions() throws Exception {
        // create var
        Collection<String> routepartitions = new ArrayList<>();

        // do the statement
        String currentStatement =
                "SELECT an.dnderived, an.dnormask, np.dnorpattern FROM alternatenumber an, numplan np WHERE an" +
                ".fknumplan = np.pkid";

        // Each row's three columns are read by name, but only dnDerived goes into the result; the
        // mask and pattern appear only in the log line. A row without that column adds null, and
        // duplicates are kept since the result is an ArrayList.
        Consumer<NodeList> nodeListConsumer = children -> {
            for (int i = 0; i < children.getLength(); i++) {
                final Node deviceNode = children.item(i);
                final NodeList deviceNodeAttr = deviceNode.getChildNodes();
                // the prop
                String dnDerived = null;
                String dnormask = null;
                String ext = null;

                for (int j = 0; j < deviceNodeAttr.getLength(); j++) {
                    final Node deviceNodeAttrNode = deviceNodeAttr.item(j);
                    // The comparison ignores case, so the mixed-case literal still matches a
                    // lowercase element name.
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnDerived"))
                        dnDerived = deviceNodeAttrNode.getTextContent();
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnormask"))
                        dnormask = deviceNodeAttrNode.getTextContent();
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnorpattern"))
                        ext = deviceNodeAttrNode.getTextContent();
                }
                // log the route partition
                logger.info("Alternate Number: DN Derived: {}, Mask: {}, Extension: {}", dnDerived, dnormask, ext);
                // add the route partition
                routepartitions.add(dnDerived);
            }
        };

        // paginate
        queryPaginator.paginateQuery(currentStatement, "dnorpattern", nodeListConsumer);
        // return list of route partitions
        return routepartitions;
    }

    // Get Extensions All
    public Set<Ccm.Extension> getExtensions() throws Exception {
        // the extensions
        Set<Ccm.Extension> extensions = new ConcurrentHashSet<>();
        // create the query string
        String query =
                "SELECT dnorpattern FROM numplan n LEFT OUTER JOIN devicenumplanmap m ON m.fkdevice = n.pkid WHERE " +
                "m.fkdevice IS NULL AND n.tkpatternusage = 2";
        // create the nodelist consumer
        Consumer<NodeList> nodeListConsumer =
                children -> {
                    // iterate through the children
                    for (int i = 0; i < children.getLength(); i++) {
                        // get the device node
                        final Node deviceNode = children.item(i);
                        // do the children
                        final NodeList deviceNodeAttr = deviceNode.getChildNodes();
                        // Selects number-plan entries with pattern usage 2 that the outer join
                        // pairs with no mapping row, and returns each as an extension carrying
                        // only its number. A fresh builder per row means a missing dnorpattern
                        // gives an extension with an empty number rather than the previous row's
                        // value. Equal extensions collapse in the set.
                        final Ccm.Extension.Builder builder = Ccm.Extension.newBuilder();
                        // iterate through them
                        for (int j = 0; j < deviceNodeAttr.getLength(); j++) {
                            // get the item
                            final Node deviceNodeAttrNode = deviceNodeAttr.item(j);
                            // set the extension number
                            if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnorpattern"))
                                builder.setNumber(deviceNodeAttrNode.getTextContent());
                        }
                        // create the extension
                        Ccm.Extension extension = builder.build();
                        // add it to the set
                        extensions.add(extension);

                    }
                };

        // paginate the query
        queryPaginator.paginateQuery(query, "dnorpattern", nodeListConsumer);

        return extensions;
    }

    // Get Extensions By User's pkid
    public Collection<Ccm.Extension> getExtensions(Ccm.User user) throws Exception {
        // the list of extensions
        Collection<Ccm.Extension> extensions = new ArrayList<>();
        // A null or empty id returns an empty list without sending any query.
        String userId = user.getId();
        if (StringUtils.isEmpty(userId)) {
            logger.warn("Can not get extensions for user. Reason: user id is null or empty");
            return extensions;
        }
        // the query
        final String query =
                String.format("SELECT n.dnorpattern FROM endusernumplanmap enm, numplan n WHERE enm.fknumplan = n" +
                              ".pkid and enm.fkenduser = '%s'", escapeSqlLiteral(user.getId()));

        // the consumer for the node list
        Consumer<NodeList> nodeListConsumer = (children) -> {
            // Duplicate numbers within one delivered list collapse here before extensions are
            // built, and the HashSet leaves their order in the result unspecified.
            HashSet<String> extensionsSet = new HashSet<>();
            // iterate through the children
            for (int i = 0; i < children.getLength(); i++) {
                // get the device node
                final Node deviceNode = children.item(i);
                // do the children
                final NodeList deviceNodeAttr = deviceNode.getChildNodes();
                // iterate through them
                for (int j = 0; j < deviceNodeAttr.getLength(); j++) {
                    // get the item
                    final Node deviceNodeAttrNode = deviceNodeAttr.item(j);
                    // set the extension number
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnorpattern"))
                        extensionsSet.add(deviceNodeAttrNode.getTextContent());

                }
            }
            for (final String ext : extensionsSet) {
                final Ccm.Extension.Builder builder = Ccm.Extension.newBuilder();
                builder.setNumber(ext);
                // create the extension
                Ccm.Extension extension = builder.build();
                // add it to the list
                extensions.add(extension);
            }
        };

        // paginate the query
        queryPaginator.paginateQuery(query, "dnorpattern", nodeListConsumer);

        return extensions;
    }

    /**
     * Gathers every row for the exactly named device into one builder that is never cleared
     * between rows, so device fields are rewritten with the same values while extensions
     * accumulate. If no row matches, the result is an empty default device rather than null or an
     * exception.
     */
    public Ccm.Device findDeviceByName(final String deviceName) throws Exception {
        // create the builder for the device
        final Ccm.Device.Builder deviceBuilder = Ccm.Device.newBuilder();
        // build the query
        final String query =
                String.format(
                        "SELECT numplan.pkid AS numpkid, numplan.dnorpattern AS numdnorpattern, devicenumplanmap" +
                                ".numplanindex, device.pkid AS devicepkid, device.name AS devicename, typeproduct" +
                                ".moniker, typeproduct.name AS productname, (SELECT count(*) FROM applicationuserdevicemap aud JOIN applicationuser au ON au.pkid = aud.fkapplicationuser WHERE au.name = '%s' and fkdevice = device.pkid) as cti " +
                                "FROM device JOIN typeproduct ON typeproduct.enum = device.tkproduct " +
                                "JOIN devicenumplanmap ON devicenumplanmap.fkdevice = device.pkid " +
                                "JOIN numplan ON devicenumplanmap.fknumplan = numplan.pkid WHERE device.name='%s'",
                        escapeSqlLiteral(username), escapeSqlLiteral(deviceName));

        // create the extension builder
        final Ccm.Extension.Builder extensionBuilder = Ccm.Extension.newBuilder();

        final StringBuilder ctiBuilder = new StringBuilder();
        final StringBuilder numPlanIndexBuilder = new StringBuilder();
        // create the consumer
        Consumer<NodeList> nodeListConsumer = (nodeList -> {
            // turned to linked list
            List<Node> nodeLinkedList = XmlUtil.asList(nodeList);
            // iterate through the children
            for (Node node : nodeLinkedList) {
                // Only the extension builder and index text are reset per row; the device builder
                // must keep the extensions added by earlier rows.
                extensionBuilder.clear();
                numPlanIndexBuilder.setLength(0);

                // get the list of properties
                final NodeList queryNodeAttr =
                        node.getChildNodes();
                for (int j = 0; j < queryNodeAttr.getLength(); j++) {
                    // get the property node
                    final Node propertyNode = queryNodeAttr.item(j);
                    applyNodeValuesForAll(deviceBuilder, extensionBuilder, ctiBuilder, numPlanIndexBuilder,
                            propertyNode);
                }
                updateData(deviceBuilder, extensionBuilder, numPlanIndexBuilder);
            }

        });

        // paginate the query
        queryPaginator.paginateQuery(query, "numpkid", nodeListConsumer);
        // build the device
        return deviceBuilder.build();
    }

    /**
     * Adds the row's extension, with its numplanindex detail, unless one with the same id is
     * already on the device builder. The match is by id, so two rows with equal numbers but
     * different ids both add.
     */
    private void updateData(final Ccm.Device.Builder deviceBuilder,
                            final Ccm.Extension.Builder extensionBuilder,
                            final StringBuilder numPlanIndexBuilder) {
        boolean matchExtension =
                deviceBuilder.getExtensionsList().stream().anyMatch(it -> it.getId().equals(extensionBuilder.getId()));

        if (!matchExtension) {
            extensionBuilder.putExtensionDetailMap("numplanindex", numPlanIndexBuilder.toString());
            // add the extension to the device
            deviceBuilder.addExtensions(extensionBuilder);
        }
    }

    /**
     * Same routing as applyNodeValues, except the cti column is parsed and written straight into
     * the device detail map. This path builds a single device and has no later merge step.
     */
    private void applyNodeValuesForAll(final Ccm.Device.Builder deviceBuilder,
                                       final Ccm.Extension.Builder extensionBuilder,
                                       final StringBuilder ctiBuilder,
                                       final StringBuilder numPlanIndexBuilder,
                                       final Node node) {
        applyNodeValueIfNotNull(node, "devicepkid", deviceBuilder::setId);
        applyNodeValueIfNotNull(node, "devicename", deviceBuilder::setName);
        applyNodeValueIfNotNull(node, "numpkid", extensionBuilder::setId);
        applyNodeValueIfNotNull(node, "numdnorpattern", extensionBuilder::setNumber);
        applyNodeValueIfNotNull(node, "moniker", it -> deviceBuilder.putDeviceDetailMap("moniker", it));
        applyNodeValueIfNotNull(node, "productname", it -> deviceBuilder.putDeviceDetailMap("productName", it));
        applyNodeValueIfNotNull(node, "cti", cti -> deviceBuilder.putDeviceDetailMap("cti", parseCTIValue(cti)));
        applyNodeValueIfNotNull(node, "numplanindex", numPlanIndexBuilder::append);
    }

    // Maps primary extensions to devices whose name starts with the given prefix

    public Map<String, Ccm.Device> getPrimaryDeviceMap(String devicePrefix) throws Exception {
        // create the map
        Map<String, Ccm.Device> primaryDeviceMap = new HashMap<>();

        // The doubled percent sign gives the LIKE pattern a literal trailing wildcard: prefix ABC
        // yields d.name LIKE 'ABC%'. Rows are limited to devices linked to the application user
        // named by username and to number-plan index 1. Escaping covers only quotes, so % or _
        // inside the prefix still act as LIKE wildcards.
        String query =
                String.format("SELECT d.name, n.dnorpattern FROM devicenumplanmap dn, device d, numplan n, " +
                              "applicationuserdevicemap " +
                              "aud, applicationuser au WHERE dn.fkdevice = d.pkid AND dn.fknumplan=n" +
                              ".pkid AND aud.fkapplicationuser = au.pkid AND aud.fkdevice = d.pkid AND d.name LIKE '%s%%' AND au.name='%s' AND dn.numplanindex=1",
                        escapeSqlLiteral(devicePrefix), escapeSqlLiteral(username));
        // create the builder for the device
        final Ccm.Device.Builder deviceBuilder = Ccm.Device.newBuilder();
        // create the extension builder
        final Ccm.Extension.Builder extensionBuilder = Ccm.Extension.newBuilder();

        // create the consumer
        Consumer<NodeList> nodeListConsumer =
                nodeList -> {
                    // turned to linked list
                    List<Node> nodeLinkedList = XmlUtil.asList(nodeList);
                    // iterate through the children
                    for (Node node : nodeLinkedList) {
                        // Both builders are cleared per row because each row yields an independent
                        // device; otherwise a name from one row could pair with the next row's
                        // extension.
                        deviceBuilder.clear();
                        extensionBuilder.clear();
                        // get the list of properties
                        final NodeList queryNodeAttr =
                                node.getChildNodes();
                        for (int j = 0; j < queryNodeAttr.getLength(); j++) {
                            // get the property node
                            final Node subNode = queryNodeAttr.item(j);
                            // check the name
                            applyNodeValueIfNotNull(subNode, "name", deviceBuilder::setName);
                            // check the extension
                            applyNodeValueIfNotNull(subNode, "dnorpattern", extensionBuilder::setNumber);
                        }
                        updateAllData(primaryDeviceMap, deviceBuilder, extensionBuilder);
                    }

                };

        // paginate
        queryPaginator.paginateQuery(query, "dnorpattern", nodeListConsumer);
        return primaryDeviceMap;
    }

    /**
     * Keys the map by extension number and keeps the first device seen for a number. Later devices
     * with the same primary extension are only logged at debug. A row with a missing or empty
     * dnorpattern adds nothing and logs an error.
     */
    private void updateAllData(Map<String, Ccm.Device> primaryDeviceMap,
                               Ccm.Device.Builder deviceBuilder,
                               Ccm.Extension.Builder extensionBuilder) {
        // get the extension
        String extension = extensionBuilder.getNumber();
        if (!StringUtils.isEmpty(extension)) {
            // build the device
            final Ccm.Device device = deviceBuilder.build();
            // get the device
            final Ccm.Device existingDevice = primaryDeviceMap.get(extension);
            if (existingDevice == null) {
                // log the adding device
                logger.debug("Adding Device name: {}, Primary Extension: {}", device.getName(), extension);
                // put in map
                primaryDeviceMap.put(extension, device);
            } else {
                logger.debug("Primary extension: {} already associated with Device: {}. Ignoring Device: {}",
                        extension, existingDevice.getName(), device.getName());
            }
        } else {
            logger.error("Failed to find Primary Extension that is associated with CUCM API User");
        }
    }

    // run query
    public String runQuery(String query) throws Exception {
        // Returns the whole SOAP reply envelope serialized as text, not just the result rows.
        // ByteArrayOutputStream.toString decodes with the platform default charset.
        SOAPMessage soapMessage = soapMessageSender.sendSQLMessage(query);
        // create a byte array output stream
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write the message
        soapMessage.writeTo(out);
        // get the string
        String result = out.toString();
        // Closing a ByteArrayOutputStream has no effect, so the string taken above stays valid.
        out.close();
        // return output
        return result;
    }

    /**
     * Turns a numeric count into a boolean string: 0 gives false and 3 gives true. Text that
     * StringUtils.isNumeric rejects, such as a negative number or an empty string, is returned
     * unchanged. A digit string too large for an int makes Integer.parseInt throw.
     */
    private String parseCTIValue(final String cti) {
        // check if its numeric
        if (StringUtils.isNumeric(cti)) {
            // parse the int
            return String.valueOf(Integer.parseInt(cti) > 0);
        }
        // else return the original cti
        return cti;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(final String value) {
        // Example: O'Neil becomes O''Neil. Null passes through, and String.format then writes the
        // text null into the query.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Matches the element name ignoring case and passes on its text content. getTextContent joins
     * all descendant text, so an empty element passes an empty string rather than being skipped.
     */
    private void applyNodeValueIfNotNull(final Node node, final String name,
                    final Consumer<String> consumer) {
        // check if the name is the same
        if (node.getNodeName().equalsIgnoreCase(name) &&
            node.getTextContent() != null) {
            // apply the consumer
            consumer.accept(node.getTextContent());
        }
    }

    /**
     * Gives other code the same paginator, and through it the same sender and host rotation.
     */
    public QueryPaginator getQueryPaginator() {
        return queryPaginator;
    }
}
