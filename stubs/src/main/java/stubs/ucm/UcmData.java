/*
 * Stand-in for the Cisco UCM database and the IM and Presence user store behind the UCM stand-ins
 * (the switch behind the JTAPI stand-in, the AXL SOAP server and the presence SOAP server): reads the
 * one data file they share (stubs/data/ucm/ucm.json, or the path in -Dstubs.ucm.data).
 */
package stubs.ucm;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data file holds "tables" (UCM database tables, each a list of rows of text columns),
 * "applicationservers" (what listApplicationServer returns) and "presence" (userid to presence status).
 */
public class UcmData {

    public static final String DATA_PROPERTY = "stubs.ucm.data";
    public static final String DEFAULT_PATH = "stubs/data/ucm/ucm.json";

    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    private final Map<String, Set<String>> columns = new LinkedHashMap<>();
    private final List<Map<String, String>> applicationServers = new ArrayList<>();
    private final Map<String, String> presence = new LinkedHashMap<>();

    public static UcmData load(String path) throws IOException {
        String file = path != null ? path : System.getProperty(DATA_PROPERTY, DEFAULT_PATH);
        return new UcmData(new JsonObject(Files.readString(Path.of(file), StandardCharsets.UTF_8)));
    }

    UcmData(JsonObject json) {
        JsonObject tablesJson = json.getJsonObject("tables", new JsonObject());
        for (String table : tablesJson.fieldNames()) {
            List<Map<String, String>> rows = new ArrayList<>();
            Set<String> tableColumns = new LinkedHashSet<>();
            for (Object row : tablesJson.getJsonArray(table)) {
                Map<String, String> values = toMap((JsonObject) row);
                tableColumns.addAll(values.keySet());
                rows.add(values);
            }
            tables.put(table.toLowerCase(), rows);
            columns.put(table.toLowerCase(), tableColumns);
        }
        for (Object server : json.getJsonArray("applicationservers", new JsonArray())) {
            applicationServers.add(toMap((JsonObject) server));
        }
        JsonObject presenceJson = json.getJsonObject("presence", new JsonObject());
        for (String user : presenceJson.fieldNames()) {
            presence.put(user, presenceJson.getString(user));
        }
    }

    private static Map<String, String> toMap(JsonObject row) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String column : row.fieldNames()) {
            Object value = row.getValue(column);
            values.put(column.toLowerCase(), value == null ? null : String.valueOf(value));
        }
        return values;
    }

    /**
     * The rows of a table, empty for a table the file does not hold.
     */
    public List<Map<String, String>> rows(String table) {
        return tables.getOrDefault(table.toLowerCase(), Collections.emptyList());
    }

    public boolean hasTable(String table) {
        return tables.containsKey(table.toLowerCase());
    }

    public Set<String> columns(String table) {
        return columns.getOrDefault(table.toLowerCase(), Collections.emptySet());
    }

    /**
     * The first row of the table whose column holds the value, or null.
     */
    public Map<String, String> find(String table, String column, String value) {
        return rows(table).stream().filter(row -> value != null && value.equals(row.get(column))).findFirst().orElse(null);
    }

    public List<Map<String, String>> findAll(String table, String column, String value) {
        return rows(table).stream().filter(row -> value != null && value.equals(row.get(column))).toList();
    }

    public List<Map<String, String>> getApplicationServers() {
        return applicationServers;
    }

    public Map<String, String> getPresence() {
        return presence;
    }
}
