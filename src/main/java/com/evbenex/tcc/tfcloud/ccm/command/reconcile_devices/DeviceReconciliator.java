/*
 * Turns a command's "extensions" argument and user into a background reconcile request. The
 * constructor does all parsing and checks, so a missing argument or empty email fails at
 * construction with IllegalStateException. The constructor also builds the worker thread without
 * starting it. start() logs the request and launches that thread, which hands the normalised
 * extension list and user to the resource change listener.
 */
package com.evbenex.tcc.tfcloud.ccm.command.reconcile_devices;

import com.evbenex.tcc.phonesystem.ciscoucm.ResourceChangeListener;
import com.evbenex.tcc.phonesystem.transformers.ExtensionTransformer;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceReconciliator {
    private static final Logger logger = LoggerFactory.getLogger(DeviceReconciliator.class);
    private static final String regex = "\\[|\\]|\"";
    private static final String extensions = "extensions";

    private final ResourceChangeListener resourceChangeListener;
    private final Ccm.Command command;
    private final Set<String> availableExtensionsFromJtapi;

    private final ExtensionTransformer extensionTransformer = new ExtensionTransformer();
    private List<String> extensionList;
    private Ccm.User user;
    private Thread thread;

    public DeviceReconciliator(ResourceChangeListener resourceChangeListener, Ccm.Command command, Set<String> availableExtensionsFromJtapi) {
        this.resourceChangeListener = resourceChangeListener;
        this.command = command;
        this.availableExtensionsFromJtapi = availableExtensionsFromJtapi;
        init();
    }

    private void init() {
        Map<String, String> mapWithExtensions = command.getCommandArgumentMap();

        // Extensions are parsed before the email check, so when both are missing the extensions
        // error is the one thrown.
        extensionList = parseMapWithExtensions(mapWithExtensions);
        user = command.getUser();
        verifyEmail(user);
        // The thread is only created here; a second call to start() would make Thread.start throw
        // IllegalThreadStateException.
        thread = new Thread(createReconcileDevicesRunnable());
    }

    public void start() {
        logger.info("Reconcile devices: extensions: {}, username: {}, email: {}",
                Arrays.toString(extensionList.toArray()), user.getUsername(), user.getEmail());
        thread.start();
    }

    private void verifyEmail(Ccm.User user) {
        String email = user.getEmail();
        if (StringUtils.isEmpty(email))
            throw new IllegalStateException("Email is not specified");
    }

    private Runnable createReconcileDevicesRunnable() {
        return () -> {
            try {
                resourceChangeListener.sendEvent(extensionList, user);
            } catch (Exception e) {
                // Any failure from sendEvent is logged and the thread ends; nothing reaches the
                // caller of start().
                logger.info("Fail to reconcile devices", e);
            }
        };
    }

    private List<String> parseMapWithExtensions(Map<String, String> mapWithExtensions) {
        // Map keys are unique, so at most one entry matches "extensions". Brackets and double
        // quotes are stripped, the value is split on commas and each part is trimmed, so ["101",
        // "102"] becomes 101 and 102 before the prefix and plus-sign transforms. An empty value
        // still yields one empty-string element, because "".split(",") returns [""].
        return Arrays.stream(mapWithExtensions.entrySet().stream()
                        .filter(e -> e.getKey().equals(extensions))
                        .findAny()
                        .orElseThrow(() -> new IllegalStateException("Extensions are not specified"))
                        .getValue()
                        .replaceAll(regex, "")
                        .split(","))
                .map(String::trim)
                .map(e -> extensionTransformer.restorePrefix(e, availableExtensionsFromJtapi))
                .map(extensionTransformer::addSlashForPlus)
                .collect(Collectors.toList());
    }

}
