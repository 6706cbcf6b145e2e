package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.MainVerticle;

import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.JksOptions;
import io.vertx.core.net.KeyStoreOptions;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.core.net.PfxOptions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures the truststore and the TLS options of an HTTP server from the application configuration.
 */
public class HttpsConfigurator {

    private static final Logger logger = LoggerFactory.getLogger(HttpsConfigurator.class);

    public static final String APP_TRUSTSTORE_LOCATION = "app.truststore.location";
    public static final String APP_TRUSTSTORE_PASSWORD = "app.truststore.password";

    public static final String APP_KEYSTORE_LOCATION = "app.keystore.http.secure.location";
    public static final String APP_KEYSTORE_PASSWORD = "app.keystore.http.secure.password";

    public static final String APP_KEYSTORE_PEM_KEY_LOCATION = "app.keystore.http.secure.pem.key.location";
    public static final String APP_KEYSTORE_PEM_CERTIFICATE_LOCATION = "app.keystore.http.secure.pem.certificate.location";

    private static final List<String> VALID_KEYSTORE_FILE_EXTENSIONS = Arrays.asList("jks", "pfx", "p12", "pem", "bks");

    /**
     * Loads trust store from configuration entry.
     */
    public void loadTrustStore() {
        // No default is given, so appConfig must already be set. JSSE reads these system
        // properties when the default SSLContext is first built, so this must run before that
        // happens.
        final String trustStoreLocation = MainVerticle.appConfig.getString(APP_TRUSTSTORE_LOCATION);
        if (StringUtils.isEmpty(trustStoreLocation)) {
            logger.info("Not loading custom truststore.");
            return;
        }
        logger.info("Loading custom TCC truststore.");

        // A directory or a missing path only logs an error, and the JVM default truststore stays
        // in effect.
        if(new File(trustStoreLocation).isFile()) {
            System.setProperty("javax.net.ssl.trustStore", trustStoreLocation);
            final String trustStorePassword = MainVerticle.appConfig.getString(APP_TRUSTSTORE_PASSWORD);
            // The password is set only when non-empty; otherwise any value already in the system
            // property is left as is.
            if(StringUtils.isNotEmpty(trustStorePassword)) {
                System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            }
        } else {
            logger.error("Truststore file not found.");
        }
    }


    /**
     * Sets server object with options obtained from configuration (.properties) file.
     *
     * @param serverOptions the server options that would be configured
     */
    public void setSecureConnectionServerOptions(final HttpServerOptions serverOptions) {
        logger.info("Setting secure connection server options.");
        // A keystore takes precedence over PEM files. PEM is tried only when the keystore entry is
        // empty or its file is missing. When neither can be used, the options are left unchanged
        // and SSL stays off.
        File keyStoreFile = loadFileFromConfigLocation(HttpsConfigurator.APP_KEYSTORE_LOCATION);
        final String keyStoreFilePassword = MainVerticle.appConfig.getString(HttpsConfigurator.APP_KEYSTORE_PASSWORD);
        if (keyStoreFile != null && keyStoreFile.exists()) {
            setKeyStoreOptionsForServer(serverOptions, keyStoreFile, keyStoreFilePassword);
        } else {
            File pemKeyFile = loadFileFromConfigLocation(HttpsConfigurator.APP_KEYSTORE_PEM_KEY_LOCATION);
            File pemCertificateFile = loadFileFromConfigLocation(HttpsConfigurator.APP_KEYSTORE_PEM_CERTIFICATE_LOCATION);
            // Both PEM files must be found; if only one is, the warning below is logged.
            if (pemKeyFile != null && pemCertificateFile != null) {
                logger.info("Loading PEM keystore and certificate for server.");
                setPemFilesOptionsForServer(serverOptions, pemKeyFile, pemCertificateFile);
            } else {
                logger.warn("Certificate or keystore file doesn't exist.");
            }
        }
    }

    /**
     * Sets https server options with keystore. Accepted extensions: [.jks, .pfx, .p12, .pem, .bks].
     *
     * @param serverOptions        the Vert.X HttpServerOptions object
     * @param keyStoreFile         the keystore used for server (has private key and certificate)
     * @param keyStoreFilePassword the password to the keystore file
     */
    private void setKeyStoreOptionsForServer(final HttpServerOptions serverOptions, final File keyStoreFile, final String keyStoreFilePassword) {
        final String keyStoreFilePath = keyStoreFile.getAbsolutePath();
        // The comparison is case sensitive, so "server.JKS" is rejected. A name without an
        // extension gives "" and is rejected too.
        final String fileExtension = FilenameUtils.getExtension(keyStoreFilePath);
        if (!HttpsConfigurator.VALID_KEYSTORE_FILE_EXTENSIONS.contains(fileExtension)) {
            logger.warn("Keystore doesn't have valid extension. Cannot proceed with setting server options.");
            return;
        }
        logger.info("Setting HTTPS server options using keystore with extension: {}", fileExtension);
        // pfx and p12 are both loaded as PKCS#12 through PfxOptions. bks goes through the generic
        // KeyStoreOptions with type "BKS".
        switch (fileExtension) {
            case "jks":
                serverOptions.setKeyStoreOptions(new JksOptions().setPath(keyStoreFilePath).setPassword(keyStoreFilePassword));
                break;
            case "pfx":
            case "p12":
                serverOptions.setPfxKeyCertOptions(new PfxOptions().setPath(keyStoreFilePath).setPassword(keyStoreFilePassword));
                break;
            case "bks":
                serverOptions.setKeyCertOptions(new KeyStoreOptions()
                        .setType("BKS")
                        .setPath(keyStoreFilePath)
                        .setPassword(keyStoreFilePassword));
                break;
            default: // no key or certificate options for this extension, so SSL is not enabled
                logger.warn("Keystore with extension {} is not supported. Cannot proceed with setting server options.", fileExtension);
                return;
        }
        // SSL is enabled only on this path, never after the early return for an unknown extension.
        serverOptions.setSsl(true);
    }

    /**
     * Sets https server options with .pem files (private key and certificate file).
     *
     * @param serverOptions       the Vert.X HttpServerOptions object
     * @param pemKeyFile          the PEM formatted file with the private key
     * @param pemCertificateFile  the PEM formatted file with the certificate
     */
    private void setPemFilesOptionsForServer(final HttpServerOptions serverOptions, final File pemKeyFile, final File pemCertificateFile) {
        logger.info("Setting HTTPS server options using .pem files.");
        final String pemKeyFilePath = pemKeyFile.getAbsolutePath();
        final String pemCertificateFilePath = pemCertificateFile.getAbsolutePath();
        // Exactly one certificate path and one key path are added, and they form one
        // key/certificate pair.
        serverOptions.setPemKeyCertOptions(new PemKeyCertOptions().addCertPath(pemCertificateFilePath).addKeyPath(pemKeyFilePath));
        serverOptions.setSsl(true);
    }

    /**
     * Loads file from the config entry with the given name, whose value is the file location.
     *
     * @param configWithFileLocationName the name of config entry containing location of file (full path)
     * @return {@link java.io.File} object if file is found in specified location, otherwise null
     */
    private File loadFileFromConfigLocation(final String configWithFileLocationName) {
        // The "" default makes a missing entry behave like an empty one. Files.exists is also true
        // for directories. Callers get null rather than an exception and must check for it.
        final String fileLocation = MainVerticle.appConfig.getString(configWithFileLocationName, "");
        if (StringUtils.isEmpty(fileLocation)) {
            logger.info("Location provided in config entry: {} is empty, cannot proceed.", configWithFileLocationName);
            return null;
        }
        final Path path = Paths.get(fileLocation);
        if (Files.exists(path)) {
            logger.info("File {} has been found.", configWithFileLocationName);
            return new File(fileLocation);
        } else {
            logger.error("File {} has not been found.", fileLocation);
            return null;
        }
    }
}
