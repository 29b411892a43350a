/*
 * Each test boots its own server in a new temp folder, unlike FullServerTest. The tests cover the
 * first start, restarts over the same folder, a port that is already taken, and routes for
 * plug-ins that are not loaded. Files the plug-in writes or reads in plugins/WebConsolePlugin are
 * checked directly.
 */
package net.brarezo.webconsole;

import static net.brarezo.webconsole.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2 (enable, disable), what survives a restart, and the routes of absent plug-ins. */
class LifecycleTest {

    @TempDir Path dir;

    private byte[] resource(String name) throws Exception {
        // Reads a file bundled on the test classpath; a missing resource gives a null stream and
        // the test fails.
        return getClass().getClassLoader().getResourceAsStream(name).readAllBytes();
    }

    @Test
    void firstStartWritesTheDefaultsThenServesThemAndDisableFreesThePort() throws Exception {
        Path data = dir.resolve("plugins/WebConsolePlugin");
        // The shipped config.yml asks for 8080; only the written files are checked on this start.
        new TestServer(dir, 8080).close();
        // With no config at start, the plug-in writes the bundled config.yml, the bundled index
        // page and a bridges folder, byte for byte.
        assertArrayEquals(resource("config.yml"), Files.readAllBytes(data.resolve("config.yml")));
        assertArrayEquals(resource("assets/index.html"), Files.readAllBytes(data.resolve("public_html/index.html")));
        assertTrue(Files.isDirectory(data.resolve("bridges")));

        int port = TestServer.freePort();
        // The replace only works while the bundled config contains exactly "port: 8080".
        Files.writeString(data.resolve("config.yml"),
            Files.readString(data.resolve("config.yml")).replace("port: 8080", "port: " + port));
        try (TestServer s = new TestServer(dir, port)) {
            // admin with changeme is the account in the bundled config.
            String token = s.login("admin", "changeme");
            assertNotNull(token);
            // Without admin.password no password logs in.
            Files.writeString(data.resolve("config.yml"),
                Files.readString(data.resolve("config.yml")).replace("  password: changeme\n", ""));
            s.post("/api/admin/reload", null, token);
            assertNull(s.login("admin", "changeme"));
            String page = s.get("/", null).body();
            // The nav bar sits directly after the body tag of the bundled page.
            assertTrue(page.contains("<body><nav"), page);
            assertTrue(page.contains("<h1>WebConsole</h1>"));
        }
        // Binding the port again succeeds only if closing the server released it; otherwise this
        // line throws.
        new ServerSocket(port).close();
    }

    @Test
    void aPortInUseDisablesThePluginWithTheHint() throws Exception {
        // Port 0 asks the system for any free port, and the socket stays open so the plug-in
        // cannot bind it.
        try (ServerSocket taken = new ServerSocket(0)) {
            TestServer.writeConfig(dir.resolve("plugins/WebConsolePlugin"), taken.getLocalPort());
            try (TestServer s = new TestServer(dir, taken.getLocalPort())) {
                // The plug-in disables itself and logs a hint that names the port.
                assertFalse(WebConsolePlugin.getInstance().isEnabled());
                assertTrue(s.latestLog().contains("ポート " + taken.getLocalPort() + " が使用中です"));
            }
        }
    }

    @Test
    void actionAndLoginLogsAreKeptInFilesAndReadBack() throws Exception {
        Path data = dir.resolve("plugins/WebConsolePlugin");
        Files.createDirectories(data);
        // A line in the pipe-separated log format, written before the start, must be read back by
        // the server.
        Files.writeString(data.resolve("action-logs.txt"), "01/01 00:00:00 | web | seeded | before-start\n");
        int port;
        try (TestServer s = TestServer.start(dir)) {
            port = s.port;
            String owner = s.login("owner", "pw");
            assertTrue(s.get("/api/admin/logs", owner).body().contains("before-start"));
            s.post("/api/admin/online/broadcast", "{\"message\":\"persist-me\"}", owner);
            // Each action is also appended to the file straight away.
            assertTrue(Files.readString(data.resolve("action-logs.txt")).contains("| broadcast | persist-me"));
        }
        // A second server on the same folder and port shows the owner's earlier login, so the
        // login history outlives a restart.
        try (TestServer s = new TestServer(dir, port)) {
            assertTrue(s.get("/api/admin/login-logs", s.login("staff", "pw")).body().contains("owner がログインしました"));
        }
    }

    @Test
    void routesOfAbsentPluginsAnswerUnavailable() throws Exception {
        // No test plug-ins are loaded, so the company and market routes answer 503, and /api/jobs
        // is not registered, so it answers endpoint_not_found.
        try (TestServer s = TestServer.start(dir)) {
            String owner = s.login("owner", "pw");
            assertEquals(503, s.get("/api/admin/company/rankings", owner).statusCode());
            assertEquals(503, s.get("/api/admin/market/prices", owner).statusCode());
            assertEquals("endpoint_not_found", json(s.get("/api/jobs", null)).get("error").asText());
        }
    }
}
