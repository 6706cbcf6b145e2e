/*
 * Holds the metric name strings as interface constants. Each one is implicitly public, static and
 * final and can be used without an instance. Every name is dotted lowercase and starts with tcc,
 * then an area such as host, jvm, app, phone, users, calls or extension. The subject and measure
 * follow, with the section comments grouping related names.
 */
package com.evbenex.tcc.metrics;

public interface MetricNames {

    // Host Status
    String TCC_HOST_CPU_CORES = "tcc.host.cpu.cores";
    String TCC_HOST_CPU_UTILIZATION = "tcc.host.cpu.utilization";
    String TCC_HOST_DISK_AVAILABLE = "tcc.host.disk.available";
    String TCC_HOST_DISK_UTILIZATION = "tcc.host.disk.utilization";
    String TCC_HOST_MEMORY_AVAILABLE = "tcc.host.memory.available";
    String TCC_HOST_MEMORY_UTILIZATION = "tcc.host.memory.utilization";
    /**
     * The JVM names sit in the host group but use their own jvm area segment instead of host.
     */
    String TCC_JVM_MEMORY_AVAILABLE = "tcc.jvm.memory.available";
    String TCC_JVM_MEMORY_UTILIZATION = "tcc.jvm.memory.utilization";
    String TCC_JVM_THREADS = "tcc.jvm.threads";

    // App Status
    String TCC_PHONE_STATUS = "tcc.phone.status";
    String TCC_PHONE_IVR_STATUS = "tcc.phone.ivr.status";

    /**
     * Names in this group share the app area. The three latency names split one measure into the
     * max, avg and latest suffixes.
     */
    String TCC_APP_UPTIME = "tcc.app.uptime";
    String TCC_APP_EVENTS_CHANNEL = "tcc.app.events.channel";
    String TCC_APP_EVENTS_SENT = "tcc.app.events.sent";
    String TCC_APP_EVENTS_LATENCY_MAX = "tcc.app.events.latency.max";
    String TCC_APP_EVENTS_LATENCY_AVG = "tcc.app.events.latency.avg";
    String TCC_APP_EVENTS_LATENCY_LATEST = "tcc.app.events.latency.latest";
    String TCC_APP_EVENTS_PUBLISHER_THREADS = "tcc.app.events.publisher.threads";

    // App Utilization
    String TCC_APP_QUEUE_SIZE = "tcc.app.queue.size";
    String TCC_APP_QUEUE_WAIT_AVG = "tcc.app.queue.wait.avg";
    String TCC_APP_COMMANDS_CHANNEL = "tcc.app.commands.channel";

    /**
     * Under the utilization heading, the users and extension names start their own areas instead
     * of tcc.app.
     */
    String TCC_USERS_ACTIVE = "tcc.users.active";
    String TCC_APP_COMMANDS_SUCCESS = "tcc.app.commands.success";
    String TCC_APP_COMMANDS_FAIL = "tcc.app.commands.fail";
    String TCC_EXTENSION_MONITORED = "tcc.extension.monitored";

    /**
     * The commands name is the shared prefix of the channel, success, fail, response and
     * disconnected command names.
     */
    String TCC_APP_COMMANDS = "tcc.app.commands";
    String TCC_APP_COMMANDS_RESPONSE_AVG = "tcc.app.commands.response.avg";
    String TCC_APP_COMMANDS_RESPONSE_MAX = "tcc.app.commands.response.max";

    String TCC_USERS_LOGINS_SUCCESS = "tcc.users.logins.success";
    String TCC_USERS_LOGINS_FAIL = "tcc.users.logins.fail";
    String TCC_CALLS_PROCESSED = "tcc.calls.processed";

    // App Errors
    String TCC_PHONE_DISCONNECTED = "tcc.phone.disconnected";
    /**
     * Each disconnected name pairs with a status or channel name above: phone, phone.ivr,
     * app.events or app.commands.
     */
    String TCC_PHONE_IVR_DISCONNECTED = "tcc.phone.ivr.disconnected";
    String TCC_APP_EVENTS_DISCONNECTED = "tcc.app.events.disconnected";
    String TCC_APP_COMMANDS_DISCONNECTED = "tcc.app.commands.disconnected";
}
