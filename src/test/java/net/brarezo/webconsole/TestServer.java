package net.brarezo.webconsole;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Boots the stand-in server in a folder with this plug-in from target/classes (by its plugin.yml)
 * after the given fake plug-ins, and talks to it over HTTP and through command dispatch.
 */
final class TestServer implements AutoCloseable {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    final Path dir;
    final Path data;
    final int port;
    private final StandInServer server;

    /** A server with the owner/staff accounts, a shop site and every fake plug-in. */
    static TestServer full(Path dir) throws Exception {
        Path data = dir.resolve("plugins/WebConsolePlugin");
        Files.createDirectories(data.resolve("public_html/shop"));
        Files.writeString(data.resolve("public_html/index.html"), "<html><body><h1>root</h1></body></html>");
        Files.writeString(data.resolve("public_html/shop/index.html"), "<h1>shop</h1>");
        Files.writeString(data.resolve("public_html/style.css"), "h1{}");
        return start(dir, FakePlugins.Company.class, FakePlugins.Market.class,
            FakePlugins.Jobs.class, FakePlugins.Stats.class);
    }

    /** A server with the owner/staff accounts on a free port. */
    static TestServer start(Path dir, Class<?>... fakes) throws Exception {
        int port = freePort();
        writeConfig(dir.resolve("plugins/WebConsolePlugin"), port);
        return new TestServer(dir, port, fakes);
    }

    /** Starts with whatever config.yml the folder holds; the fakes load before this plug-in. */
    TestServer(Path dir, int port, Class<?>... fakes) throws Exception {
        this.dir  = dir;
        this.data = dir.resolve("plugins/WebConsolePlugin");
        this.port = port;
        Files.createDirectories(data);
        Files.writeString(dir.resolve("players.yml"), "online: [Alice, Bob]\noffline: [Carol]\n");
        server = new StandInServer(dir.toFile());
        ClassLoader loader = getClass().getClassLoader();
        for (Class<?> fake : fakes) {
            server.load(Map.of("name", fake.getField("NAME").get(null), "main", fake.getName()), loader);
        }
        server.load(new Yaml().load(loader.getResourceAsStream("plugin.yml")), loader);
        server.start();
        // The plug-in registers its bridge routes one tick after enabling: let that tick pass.
        onMainThread(() -> null);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** owner (role owner) and staff (no role) with password "pw", then any extra users. */
    static void writeConfig(Path data, int port, String... extraUsers) throws Exception {
        Files.createDirectories(data);
        StringBuilder yml = new StringBuilder("port: " + port + "\nadmin:\n  accounts:\n"
            + "    - {username: owner, password: pw, role: owner}\n    - {username: staff, password: pw}\n");
        for (String u : extraUsers) yml.append("    - {username: ").append(u).append(", password: pw}\n");
        Files.writeString(data.resolve("config.yml"), yml);
    }

    void writeConfig(String... extraUsers) throws Exception { writeConfig(data, port, extraUsers); }

    HttpResponse<String> call(String method, String path, String body, String token) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) req.header("Authorization", "Bearer " + token);
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path, String token) throws Exception { return call("GET", path, null, token); }

    HttpResponse<String> post(String path, String body, String token) throws Exception {
        return call("POST", path, body, token);
    }

    static JsonNode json(HttpResponse<String> res) throws Exception { return JSON.readTree(res.body()); }

    /** Logs in and returns the token, or null when refused. */
    String login(String user, String password) throws Exception {
        JsonNode body = json(post("/api/admin/login",
            "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}", null));
        return body.has("token") ? body.get("token").asText() : null;
    }

    /** Runs a console command on the main thread and returns what the sender was told. */
    List<String> command(String line) throws Exception {
        List<String> said = new ArrayList<>();
        onMainThread(() -> Bukkit.dispatchCommand(said::add, line));
        return said;
    }

    private static <T> T onMainThread(Supplier<T> body) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> done.complete(body.get()));
        return done.get(5, TimeUnit.SECONDS);
    }

    String latestLog() throws Exception { return Files.readString(dir.resolve("logs/latest.log")); }

    File file(String path) { return data.resolve(path).toFile(); }

    /** Waits up to 5 s for a condition that the main thread makes true later. */
    static void eventually(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    @Override
    public void close() throws Exception { server.shutdown(); }
}
