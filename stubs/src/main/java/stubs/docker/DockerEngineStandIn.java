/*
 * Stand-in for the Docker engine that TCC's DockerImageUpgradeManager reaches through its HTTP API
 * (app.docker.host). It is not a rebuild of the engine: it keeps, in memory, the images a registry
 * offers (given on the command line as repository:tag) and the local tags, and answers the calls
 * the upgrade makes: GET /_ping, POST /images/create?fromImage=REPO&tag=TAG (pull: 200, or 404 when
 * the registry has no such image), POST /images/NAME/tag?repo=REPO&tag=TAG (201, or 404 when NAME
 * is not local); GET /images/NAME/json (inspect) shows the tags an upgrade left. Each request is
 * printed, one line each.
 *
 * Listens on 127.0.0.1 only. Usage: DockerEngineStandIn PORT [REPO:TAG ...]; the first image given
 * is also pulled and tagged "current" at start, as the image the host runs.
 */
package stubs.docker;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DockerEngineStandIn {

    private static final String TAG_PATH = "/tag";
    private static final String INSPECT_PATH = "/json";
    private static final String IMAGES_PATH = "/images/";

    // key - repository:tag the registry offers, value - image id
    private final Map<String, String> registry = new ConcurrentHashMap<>();
    // key - local repository:tag, value - image id
    private final Map<String, String> localTags = new ConcurrentHashMap<>();

    DockerEngineStandIn(List<String> registryImages) {
        registryImages.forEach(name -> registry.put(name, "sha256:" + UUID.randomUUID().toString().replace("-", "")));
        if (!registryImages.isEmpty()) {
            String running = registryImages.get(0);
            localTags.put(running, registry.get(running));
            localTags.put(repository(running) + ":current", registry.get(running));
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2375;
        Vertx vertx = Vertx.vertx();
        listen(vertx, port, Arrays.asList(args).subList(Math.min(1, args.length), args.length))
                .onFailure(failure -> {
                    print("cannot listen on 127.0.0.1:" + port + ": " + failure.getMessage());
                    vertx.close();
                });
    }

    /**
     * Starts an engine on 127.0.0.1:port (0: any free port) whose registry offers the given images.
     */
    public static Future<HttpServer> listen(Vertx vertx, int port, List<String> registryImages) {
        DockerEngineStandIn engine = new DockerEngineStandIn(registryImages);
        return vertx.createHttpServer(new HttpServerOptions().setHost("127.0.0.1").setPort(port))
                .requestHandler(engine::onRequest)
                .listen()
                .onSuccess(server -> print("docker engine stand-in listening on 127.0.0.1:" + server.actualPort()
                        + ", registry: " + engine.registry.keySet() + ", local: " + engine.localTags.keySet()));
    }

    void onRequest(HttpServerRequest request) {
        String path = request.path();
        int status;
        Object body;
        if (request.method() == HttpMethod.GET && path.equals("/_ping")) {
            status = 200;
            body = "OK";
        } else if (request.method() == HttpMethod.POST && path.equals("/images/create")) {
            // A tag written inside fromImage is not split off here, unlike Docker, which accepts
            // REPO:TAG in fromImage; such a request looks up REPO:TAG:latest and gets 404.
            String name = request.getParam("fromImage") + ":" + request.getParam("tag", "latest");
            String id = registry.get(name);
            if (id == null) {
                status = 404;
                body = error("manifest for " + name + " not found: manifest unknown");
            } else {
                localTags.put(name, id);
                status = 200;
                // One JSON object with the same status whether or not the image was already local,
                // where Docker streams progress objects and reports an image already present as up
                // to date.
                body = new JsonObject().put("status", "Downloaded newer image for " + name);
            }
        } else if (request.method() == HttpMethod.POST && path.startsWith(IMAGES_PATH) && path.endsWith(TAG_PATH)) {
            String source = path.substring(IMAGES_PATH.length(), path.length() - TAG_PATH.length());
            String target = request.getParam("repo") + ":" + request.getParam("tag", "latest");
            // Only the exact repository:tag is found, unlike Docker, which also takes an image id,
            // or a name without a tag as :latest.
            String id = localTags.get(source);
            if (id == null) {
                status = 404;
                body = error("No such image: " + source);
            } else {
                localTags.put(target, id);
                status = 201;
                body = "";
            }
        } else if (request.method() == HttpMethod.GET && path.startsWith(IMAGES_PATH) && path.endsWith(INSPECT_PATH)) {
            String name = path.substring(IMAGES_PATH.length(), path.length() - INSPECT_PATH.length());
            String id = localTags.get(name);
            status = id == null ? 404 : 200;
            // Only Id and RepoTags are returned, where Docker's inspect returns many more fields.
            body = id == null ? error("No such image: " + name)
                    : new JsonObject().put("Id", id).put("RepoTags", new JsonArray(List.copyOf(byId().get(id))));
        } else {
            status = 404;
            body = error("page not found");
        }
        print(request.method() + " " + request.uri() + " -> " + status + " " + body);
        request.response().setStatusCode(status).end(body.toString());
    }

    // key - image id, value - its local tags
    private Map<String, Set<String>> byId() {
        return localTags.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, TreeMap::new,
                Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(TreeSet::new))));
    }

    private static String repository(String name) {
        return name.substring(0, name.lastIndexOf(':'));
    }

    private static JsonObject error(String message) {
        return new JsonObject().put("message", message);
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
