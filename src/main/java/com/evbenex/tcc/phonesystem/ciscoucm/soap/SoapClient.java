package com.evbenex.tcc.phonesystem.ciscoucm.soap;

import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.utils.CustomSSLSocketFactory;
import com.evbenex.tcc.phonesystem.utils.StringExtractUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts SOAP messages over HTTP(S). Credentials written into the URL (proto://user:pass@host/...)
 * are sent as Basic authentication. Without SSL verification (ciscoucm.security.ssl.enabled=false, or
 * for Finesse's UCM ciscofinesse.security.ssl.verify=false) the self-signed certificates of the Cisco
 * servers are accepted.
 */
public class SoapClient {

    private static final Logger logger = LoggerFactory.getLogger(SoapClient.class);

    private final boolean sslEnabled;
    private final ProxyData proxyData;

    private MessageFactory messageFactory;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    public SoapClient(boolean sslEnabled) {
        this(sslEnabled, null);
    }

    public SoapClient(ProxyData proxyData, boolean sslEnabled) {
        this(sslEnabled, proxyData);
    }

    private SoapClient(boolean sslEnabled, ProxyData proxyData) {
        this.sslEnabled = sslEnabled;
        this.proxyData = proxyData;
    }

    public void init() throws Exception {
        messageFactory = MessageFactory.newInstance();
        if (sslEnabled) {
            sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        } else {
            sslSocketFactory = CustomSSLSocketFactory.makeNewSSlSocketFactory();
            hostnameVerifier = (hostname, session) -> true;
        }
    }

    /**
     * Returns the reply, also for an HTTP error that carries a SOAP fault. An HTTP error without an
     * XML body throws.
     */
    public SOAPMessage sendMessage(SOAPMessage message, String url) throws Exception {
        if (messageFactory == null) {
            init();
        }
        URL endpoint = new URL(url);
        URL target = new URL(endpoint.getProtocol(), endpoint.getHost(), endpoint.getPort(), endpoint.getFile());

        HttpURLConnection connection = (HttpURLConnection) target.openConnection(getProxy());
        if (connection instanceof HttpsURLConnection httpsConnection) {
            httpsConnection.setSSLSocketFactory(sslSocketFactory);
            httpsConnection.setHostnameVerifier(hostnameVerifier);
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        if (message.saveRequired()) {
            message.saveChanges();
        }
        Iterator<?> headers = message.getMimeHeaders().getAllHeaders();
        while (headers.hasNext()) {
            MimeHeader header = (MimeHeader) headers.next();
            connection.setRequestProperty(header.getName(), header.getValue());
        }

        String userInfo = endpoint.getUserInfo();
        if (StringUtils.isNotEmpty(userInfo)) {
            String user = URLDecoder.decode(StringUtils.substringBefore(userInfo, ":"), StandardCharsets.UTF_8);
            String password = URLDecoder.decode(StringUtils.substringAfter(userInfo, ":"), StandardCharsets.UTF_8);
            connection.setRequestProperty("Authorization", basic(user, password));
        }
        if (proxyData != null && proxyData.isProxyEnabled() && StringUtils.isNotEmpty(proxyData.getUsername())
                && proxyData.getPassword() != null) {
            connection.setRequestProperty("Proxy-Authorization", basic(proxyData.getUsername(), new String(proxyData.getPassword())));
        }

        try (OutputStream out = connection.getOutputStream()) {
            message.writeTo(out);
        }

        int status = connection.getResponseCode();
        String contentType = connection.getContentType();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null || (status >= 400 && !StringUtils.containsIgnoreCase(contentType, "xml"))) {
            throw new IOException(String.format("SOAP request to %s failed with HTTP status %d", target, status));
        }
        byte[] body;
        try (InputStream input = in) {
            body = input.readAllBytes();
        }
        logger.debug("SOAP reply from {} with HTTP status {}", target, status);

        MimeHeaders replyHeaders = new MimeHeaders();
        replyHeaders.addHeader("Content-Type", contentType == null ? "text/xml; charset=utf-8" : contentType);
        return messageFactory.createMessage(replyHeaders, new ByteArrayInputStream(body));
    }

    private Proxy getProxy() {
        if (proxyData == null || !proxyData.isProxyEnabled() || StringUtils.isEmpty(proxyData.getHost())) {
            return Proxy.NO_PROXY;
        }
        String[] proxyIpAndPort = new StringExtractUtils().extractAddressAndPortFromHost(proxyData.getHost());
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIpAndPort[0], Integer.parseInt(proxyIpAndPort[1])));
    }

    private static String basic(String user, String password) {
        String credentials = user + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
