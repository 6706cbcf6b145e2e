/*
 * Encrypts and decrypts passwords with Jasypt's StandardPBEStringEncryptor, always keyed by one
 * process-wide key read once when the class loads. The request variant reads a JSON body field and
 * delegates to the string variant. It turns an empty result into a 400 response plus an exception.
 * Decrypt is lenient and hands back any input it cannot decrypt.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.TccException;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.apache.commons.lang3.StringUtils;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionUtils {

    private static final Logger logger = LoggerFactory.getLogger(EncryptionUtils.class);

    /**
     * Taken from the system property crypto.password, so that the key need not be the one in the
     * code; without it the built-in key is used, which passwords encrypted before still need.
     */
    private static final String cryptoPassword = System.getProperty("crypto.password", "cryptoPassword");

    /**
     * Exposes the shared key so other code can build a matching encryptor, as
     * ConfigurationHolder.isEncrypted does.
     */
    public static String getCryptoPassword() {
        return cryptoPassword;
    }

    public static String encrypt(RoutingContext rc) throws TccException {
        // A request with no body or no "password" field yields null here, which encrypt(String)
        // keeps as null and so leads to the 400 branch.
        JsonObject body = rc.body().asJsonObject();
        String password = body != null ? body.getString("password") : null;
        String encryptedPassword = encrypt(password);
        if (StringUtils.isEmpty(encryptedPassword)) {
            // The response is already ended before the exception propagates, so whoever catches it
            // must not write to it again.
            rc.response().setStatusCode(400).end("ERROR");
            throw new TccException("Bad Request. No Password Found", TccException.ErrorCode.PASSWORD_MISSING);
        }
        return encryptedPassword;
    }

    public static String encrypt(String password) {
        if (password == null || password.isEmpty()) {
            return null;
        }

        // A fresh encryptor is built on each call with the library's default settings; only the
        // key is set.
        StandardPBEStringEncryptor passwordEncryptor = new StandardPBEStringEncryptor();
        passwordEncryptor.setPassword(cryptoPassword);
        return passwordEncryptor.encrypt(password);
    }

    public static String decrypt(String password) {
        if (password == null || password.isEmpty()) {
            return password;
        }

        StandardPBEStringEncryptor passwordEncryptor = new StandardPBEStringEncryptor();
        passwordEncryptor.setPassword(cryptoPassword);
        try {
            return passwordEncryptor.decrypt(password);
        } catch (EncryptionOperationNotPossibleException e) {
            // Input that is not valid ciphertext under the current key is returned unchanged, so
            // configuration may hold either plaintext or ciphertext.
            logger.error("Password decryption failed. Password specified is plaintext.");
            return password;
        }

    }
}
