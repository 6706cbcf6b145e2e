/*
 * Queries the Cisco Unified CM Real-Time Information service (RIS) over a JAX-WS SOAP port to
 * check connectivity and to look up the IPv4 addresses of phones by device name. The constructor
 * only stores settings. initialize() must run first, because it creates the port and puts the
 * endpoint, credentials and optional TLS overrides into the port's request context. checkStatus()
 * and the two lookup methods reuse that configured port. The lookups return devices rebuilt with
 * an "ipAddresses" detail entry that holds a comma-separated list.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import static com.cisco.schemas.ast.soap.IPAddrType.IPV_4;
import static com.evbenex.tcc.phonesystem.ConnectionStatus.CONNECTED;
import static com.evbenex.tcc.phonesystem.ConnectionStatus.DISCONNECTED;
import static com.evbenex.tcc.phonesystem.ConnectionStatus.DISCONNECTED_IGNORED;

import com.cisco.schemas.ast.soap.ArrayOfCmDevice;
import com.cisco.schemas.ast.soap.ArrayOfCmNode;
import com.cisco.schemas.ast.soap.ArrayOfIPAddressArrayType;
import com.cisco.schemas.ast.soap.ArrayOfSelectItem;
import com.cisco.schemas.ast.soap.CmDevice;
import com.cisco.schemas.ast.soap.CmNode;
import com.cisco.schemas.ast.soap.CmSelectBy;
import com.cisco.schemas.ast.soap.CmSelectionCriteria;
import com.cisco.schemas.ast.soap.IPAddressArrayType;
import com.cisco.schemas.ast.soap.RISService70;
import com.cisco.schemas.ast.soap.RisPortType;
import com.cisco.schemas.ast.soap.SelectCmDeviceResult;
import com.cisco.schemas.ast.soap.SelectCmDeviceReturn;
import com.cisco.schemas.ast.soap.SelectItem;
import com.evbenex.tcc.phonesystem.ConnectionStatus;
import com.evbenex.tcc.phonesystem.utils.CustomSSLSocketFactory;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.sun.xml.ws.developer.JAXWSProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RISServiceClient {

    private static final Logger logger = LoggerFactory.getLogger(RISServiceClient.class);

    private final String host;

    private final String username;

    private final String password;

    /**
     * Null until initialize() assigns it, so calling any query method before initialize() ends in
     * a NullPointerException.
     */
    private RisPortType risPortType;

    private boolean isSslEnabled;

    public RISServiceClient(String host, String username, char[] password, boolean isSslEnabled) {
        this.host = host;
        this.username = username;
        // Kept as a String because the value is put under BindingProvider.PASSWORD_PROPERTY, which
        // JAX-WS reads as a String.
        this.password = new String(password);
        this.isSslEnabled = isSslEnabled;
    }

    public void initialize() throws Exception {
        RISService70 risService70 = new RISService70();
        risPortType = risService70.getRisPort70();

        BindingProvider bindingProvider = (BindingProvider) risPortType;
        // Without SSL verification only this client accepts any certificate and host name; the
        // JVM-wide defaults stay as they are.
        if(!isSslEnabled) {
            bindingProvider.getRequestContext().put(JAXWSProperties.SSL_SOCKET_FACTORY, CustomSSLSocketFactory.makeNewSSlSocketFactory());
            bindingProvider.getRequestContext().put(JAXWSProperties.HOSTNAME_VERIFIER, (HostnameVerifier) (hostname, session) -> true);
        }
        // getEndpointUrl throws MalformedURLException when host has no valid scheme, so
        // initialize() fails before any credentials are set.
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getEndpointUrl(host));
        bindingProvider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, username);
        bindingProvider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
    }

    public ConnectionStatus checkStatus() {
        // pings RIS with a minimal device query to verify connectivity and credentials

        CmSelectionCriteria cmSelectionCriteria = new CmSelectionCriteria();
        // A one-device query by name is enough for this check: only whether the call throws is
        // used, and the response is discarded.
        cmSelectionCriteria.setDeviceClass("Phone");
        cmSelectionCriteria.setMaxReturnedDevices(1L);
        cmSelectionCriteria.setSelectBy(CmSelectBy.NAME);

        ArrayOfSelectItem arrayOfSelectItem = new ArrayOfSelectItem();
        SelectItem selectItem = new SelectItem();
        selectItem.setItem("phone");
        arrayOfSelectItem.getItem().add(selectItem);
        cmSelectionCriteria.setSelectItems(arrayOfSelectItem);

        try {
            risPortType.selectCmDevice("", cmSelectionCriteria);
            return CONNECTED;
        } catch (WebServiceException e) {
            // A 403 status or a "not authorized" message means the server was reached but refused
            // this user.
            if(e.getMessage() != null && (e.getMessage().contains("The server sent HTTP status code 403") || e.getMessage().contains("not authorized"))) {
                // missing RIS permissions are reported as DISCONNECTED_IGNORED
                logger.info("TCC user has no permissions to RIS Service: {}", e.getMessage());
                return DISCONNECTED_IGNORED;
            } else {
                logger.error("Pinging RISService failed", e);
            }
        } catch (Exception e) {
            logger.error("Pinging RISService failed", e);
        }

        // Reached after any failure other than the permission case above, including non-WebService
        // exceptions such as the NullPointerException raised when initialize() was never called.
        return DISCONNECTED;
    }

    public Device getIPAddressForDevice(Device device) {
        CmSelectionCriteria cmSelectionCriteria = new CmSelectionCriteria();
        cmSelectionCriteria.setDeviceClass("Phone");
        cmSelectionCriteria.setSelectBy(CmSelectBy.NAME);

        ArrayOfSelectItem arrayOfSelectItem = new ArrayOfSelectItem();
        SelectItem selectItem = new SelectItem();
        selectItem.setItem(device.getName());
        arrayOfSelectItem.getItem().add(selectItem);
        cmSelectionCriteria.setSelectItems(arrayOfSelectItem);

        SelectCmDeviceReturn selectCmDeviceReturn = risPortType.selectCmDevice("", cmSelectionCriteria);

        // A null at any level of the response (return, result, node array or its item list)
        // collapses to an empty list, so the stream below never sees a missing container.
        List<CmNode> cmNodeList = Optional.ofNullable(selectCmDeviceReturn).map(SelectCmDeviceReturn::getSelectCmDeviceResult)
                .map(SelectCmDeviceResult::getCmNodes)
                .map(ArrayOfCmNode::getItem)
                .orElse(Collections.emptyList());

        // Flattens nodes into devices and then into address entries, skipping nulls at each level.
        // Only IPv4 entries with a non-empty IP are kept, in response order.
        String ipAddresses = cmNodeList.stream()
                .filter(Objects::nonNull)
                .map(CmNode::getCmDevices)
                .filter(Objects::nonNull)
                .map(ArrayOfCmDevice::getItem)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .filter(Objects::nonNull)
                .map(CmDevice::getIPAddress)
                .filter(Objects::nonNull)
                .map(ArrayOfIPAddressArrayType::getItem)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .filter(ipAddressArrayType -> IPV_4 == ipAddressArrayType.getIPAddrType()) //only IPV4 is used
                .map(IPAddressArrayType::getIP)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(","));

        return device.toBuilder().putDeviceDetailMap("ipAddresses", ipAddresses)
                .build();
    }

    /**
     * A method that uses a single RIS query to get the IP addresses of a batch of devices. When it needs only the IP address of one device, use {@link #getIPAddressForDevice(Device)}
     */
    public Collection<Device> fetchIPAddresses(Collection<Device> deviceCollection) {
        // Devices with an empty or null name are left out of the query, but they still appear in
        // the result with an empty "ipAddresses" value.
        List<SelectItem> selectItems = deviceCollection.stream()
                .map(Device::getName)
                .filter(StringUtils::isNotEmpty)
                .map(name -> {
                    SelectItem selectItem = new SelectItem();
                    selectItem.setItem(name);
                    return selectItem;
                })
                .collect(Collectors.toList());

        CmSelectionCriteria cmSelectionCriteria = new CmSelectionCriteria();
        cmSelectionCriteria.setDeviceClass("Phone");
        cmSelectionCriteria.setSelectBy(CmSelectBy.NAME);

        ArrayOfSelectItem arrayOfSelectItem = new ArrayOfSelectItem();
        arrayOfSelectItem.getItem().addAll(selectItems);
        cmSelectionCriteria.setSelectItems(arrayOfSelectItem);

        SelectCmDeviceReturn selectCmDeviceReturn = risPortType.selectCmDevice("", cmSelectionCriteria);

        List<CmNode> cmNodeList = Optional.ofNullable(selectCmDeviceReturn).map(SelectCmDeviceReturn::getSelectCmDeviceResult)
                .map(SelectCmDeviceResult::getCmNodes)
                .map(ArrayOfCmNode::getItem)
                .orElse(Collections.emptyList());

        // Keyed by the device name as RIS reports it. When several nodes report the same device,
        // their addresses are appended to one list.
        Map<String, List<String>> deviceIpMap = new HashMap<>();

        cmNodeList.stream()
                .filter(Objects::nonNull)
                .map(CmNode::getCmDevices)
                .filter(Objects::nonNull)
                .map(ArrayOfCmDevice::getItem)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .filter(Objects::nonNull)
                .forEach(cmDevice -> {
                    List<String> ipAddress = deviceIpMap.get(cmDevice.getName());
                    if(ipAddress == null) {
                        deviceIpMap.put(cmDevice.getName(), getIPAddress(cmDevice));
                    } else {
                        ipAddress.addAll(getIPAddress(cmDevice));
                        deviceIpMap.put(cmDevice.getName(), ipAddress);
                    }
                });

        // The output keeps the input order and has one entry per input device. The name lookup is
        // an exact, case-sensitive HashMap match, so a device whose name RIS reports differently
        // gets an empty string.
        return deviceCollection.stream()
                .map(Device::toBuilder)
                .peek(builder -> {
                    List<String> ips = Optional.ofNullable(deviceIpMap.get(builder.getName())).orElse(Collections.emptyList());
                    builder.putDeviceDetailMap("ipAddresses", String.join(",", ips));
                })
                .map(Device.Builder::build)
                .collect(Collectors.toList());
    }

    /**
     * Returns the non-empty IPv4 strings of one device in response order. A null address array
     * gives an empty list.
     */
    private List<String> getIPAddress(CmDevice cmDevice) {
        List<IPAddressArrayType> ipAddressArrayTypes = Optional.ofNullable(cmDevice.getIPAddress())
                .map(ArrayOfIPAddressArrayType::getItem)
                .orElse(Collections.emptyList());

        return ipAddressArrayTypes.stream()
                .filter(Objects::nonNull)
                .filter(ipAddress -> IPV_4 == ipAddress.getIPAddrType()) //only IPV4 is used
                .map(IPAddressArrayType::getIP)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }
    private String getEndpointUrl(String host) throws MalformedURLException {
        URL url = new URL(host);
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return String.format("%s://%s:%s/realtimeservice2/services/RISService70", url.getProtocol(), url.getHost(), port);
    }

}
