/*
 * Stand-in for the cloud that TCC links to: its command channel (the WebSocket endpoint /.ws that
 * TCC's CcmWsChannel reaches through ccm.url) and its event producer endpoint (the HTTP URL set as
 * http.producer.url, where TCC posts call, agent and resource events). It is not a rebuild of the
 * cloud: it prints every message it gets, one line each, answers each callHome with a successful
 * CcmResponse and sends each command typed on its stdin (one Ccm.Command in protobuf JSON a line,
 * e.g. {"id": "1", "command": "CmdGetAgents"}) to the connected TCCs.
 *
 * Messages on the WebSocket are JSON envelopes {"type": ..., "message": ...} whose message is
 * protobuf JSON: TCC sends "callHome" (a CloudConnectInfo) and "ack" (a CcmResponse); this sends
 * "command" (a Command) and RESPONSE_TYPE (a CcmResponse).
 *
 * A PUT to any path (such as the signed URL a CmdUploadLogs command carries) stores its body under
 * the folder -Dcloud.uploads (default cloud-uploads in the working directory), named by the last
 * segment of the path, and prints where and how many bytes.
 *
 * Listens on 127.0.0.1 only. Port: first argument, else -Dcloud.port, else 18080 (a ccm.url port
 * ending in 8080 makes TCC use plain ws://).
 */
package stubs.cloud;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CloudStandIn {

    static final String WS_PATH = "/.ws";
    static final String RESPONSE_TYPE = "response";

    private final Set<ServerWebSocket> connectedTccs = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("cloud.port", 18080);
        CloudStandIn cloud = new CloudStandIn();
        Vertx vertx = Vertx.vertx();
        vertx.createHttpServer(new HttpServerOptions().setHost("127.0.0.1").setPort(port))
                .webSocketHandler(cloud::onWebSocket)
                .requestHandler(request -> request.body().onSuccess(body -> {
                    if (request.method() == HttpMethod.PUT) {
                        print("http <- PUT " + request.uri() + " " + store(request.path(), body));
                    } else {
                        print("http <- " + request.method() + " " + request.uri() + " " + oneLine(body.toString()));
                    }
                    request.response().setStatusCode(200).end();
                }))
                .listen()
                .onSuccess(server -> {
                    print("cloud stand-in listening on 127.0.0.1:" + server.actualPort()
                            + " (WebSocket " + WS_PATH + ", events: any other path, POST)");
                    Thread stdinReader = new Thread(cloud::readCommands, "stdin-commands");
                    stdinReader.setDaemon(true);
                    stdinReader.start();
                })
                .onFailure(failure -> {
                    print("cannot listen on 127.0.0.1:" + port + ": " + failure.getMessage());
                    vertx.close();
                });
    }

    private void onWebSocket(ServerWebSocket webSocket) {
        if (!WS_PATH.equals(webSocket.path())) {
            webSocket.reject(404);
            return;
        }
        connectedTccs.add(webSocket);
        print("ws connected: " + webSocket.remoteAddress());
        webSocket.textMessageHandler(text -> onMessage(webSocket, text));
        webSocket.closeHandler(v -> {
            connectedTccs.remove(webSocket);
            print("ws closed: " + webSocket.remoteAddress());
        });
    }

    private void onMessage(ServerWebSocket webSocket, String text) {
        print("ws <- " + oneLine(text));
        try {
            if ("callHome".equals(new JsonObject(text).getString("type"))) {
                send(webSocket, envelope(RESPONSE_TYPE, JsonFormat.printer()
                        .print(Ccm.CcmResponse.newBuilder().setSuccess(true).build())));
            }
        } catch (DecodeException | ClassCastException | InvalidProtocolBufferException e) {
            print("ws: not an envelope: " + e.getMessage());
        }
    }

    /**
     * Each line must be a Ccm.Command in protobuf JSON; it goes to every connected TCC.
     */
    private void readCommands() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    Ccm.Command.Builder command = Ccm.Command.newBuilder();
                    JsonFormat.parser().merge(line, command);
                    String message = envelope("command", JsonFormat.printer().print(command));
                    if (connectedTccs.isEmpty()) {
                        print("no TCC connected, command not sent");
                    }
                    connectedTccs.forEach(webSocket -> send(webSocket, message));
                } catch (InvalidProtocolBufferException e) {
                    print("not a Ccm.Command: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            print("stdin: " + e.getMessage());
        }
    }

    /**
     * Keeps an uploaded body as a file; returns what was stored, or why not.
     */
    static String store(String path, Buffer body) {
        try {
            Path folder = Files.createDirectories(Paths.get(System.getProperty("cloud.uploads", "cloud-uploads")));
            Path file = folder.resolve(Paths.get(path).getFileName().toString());
            Files.write(file, body.getBytes());
            return "stored " + body.length() + " bytes in " + file.toAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return "not stored: " + e;
        }
    }

    static String envelope(String type, String protobufJson) {
        return new JsonObject().put("type", type).put("message", new JsonObject(protobufJson)).encode();
    }

    private static void send(ServerWebSocket webSocket, String message) {
        print("ws -> " + message);
        webSocket.writeTextMessage(message);
    }

    /**
     * JSON is re-encoded compactly; other text has its line breaks replaced.
     */
    static String oneLine(String text) {
        try {
            return Json.encode(Json.decodeValue(text));
        } catch (DecodeException e) {
            return text.replaceAll("\\R", " ");
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
