/*
 * Checks the routes that reach other plug-ins: the built-in Vault and JobsReborn bridges, routes
 * declared in YAML files under bridges/, routes found automatically on StatsPlugin, and the router
 * and site scanner that WebConsolePlugin exposes. These routes answer without a token.
 */
package net.brarezo.webconsole;

import static net.brarezo.webconsole.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;

import net.brarezo.webconsole.bridge.dynamic.DynamicBridgeRouter;

import org.junit.jupiter.api.Test;

/** Jobs 30 to 33 and 35: built-in, YAML and auto-discovered bridges, and the API for plug-ins. */
class BridgeTest extends FullServerTest {

    @Test
    void vaultBridgeAnswersTheBalance() throws Exception {
        // The balance is given through the admin API, then read back through the bridge with no
        // token; Alice's account starts empty on this server.
        s.post("/api/admin/eco/give", "{\"player\":\"Alice\",\"amount\":250}", s.login("owner", "pw"));
        JsonNode balance = json(s.get("/api/vault/balance/Alice", null));
        assertEquals("Alice", balance.get("player").asText());
        assertEquals(250.0, balance.get("balance").asDouble());
    }

    @Test
    void jobsBridgeAnswersTheJobNames() throws Exception {
        assertEquals("[\"Miner\",\"Farmer\"]", s.get("/api/jobs", null).body());
    }

    @Test
    void yamlRoutesCallThePluginAndAnswerEachFailure() throws Exception {
        // The first route passes the {name} segment to getScore, the second names a method that
        // does not exist, the third calls one that throws, and the fourth uses an unknown verb.
        Files.writeString(s.data.resolve("bridges/stats.yml"), """
            plugin: StatsPlugin
            routes:
              - GET /api/board/{name}|getScore
              - GET /api/board-missing|getNothing
              - GET /api/board-broken|getBroken
              - FETCH /api/board-bad|getScore
            """);
        // No Ghost plug-in is loaded, so its route is registered but answers 503
        // plugin_unavailable.
        Files.writeString(s.data.resolve("bridges/ghost.yml"), "plugin: Ghost\nroutes:\n  - GET /api/ghost|getX\n");
        s.command("wc bridge reload");

        assertEquals("\"Bob:42\"", s.get("/api/board/Bob", null).body());
        assertEquals("method_not_found", json(s.get("/api/board-missing", null)).get("error").asText());
        JsonNode broken = json(s.get("/api/board-broken", null));
        assertEquals("method_error", broken.get("error").asText());
        // The message joins the exception's simple class name and its message.
        assertEquals("IllegalStateException: boom", broken.get("message").asText());
        assertEquals(503, s.get("/api/ghost", null).statusCode());
        assertEquals("plugin_unavailable", json(s.get("/api/ghost", null)).get("error").asText());
        // The FETCH line is logged as a format error and never registered, so its path gives 404.
        assertEquals(404, s.get("/api/board-bad", null).statusCode());
        assertTrue(s.latestLog().contains("[DynBridge] 書式エラー: FETCH /api/board-bad|getScore"));
        // Six YAML routes: the two from the sample files, three valid ones from stats.yml and one
        // from ghost.yml.
        assertEquals(6, WebConsolePlugin.getInstance().getDynamicBridgeRouter().getYamlCount());
    }

    @Test
    void autoRoutesConvertEachPathValueToItsParameterType() throws Exception {
        // The segment "3" is converted to an int for getTop, which gives 10, 20 and 30; "Alice" is
        // passed as a String.
        assertEquals("[10,20,30]", s.get("/api/stats/top/3", null).body());
        assertEquals("\"Alice:42\"", s.get("/api/stats/score/Alice", null).body());
    }

    @Test
    void otherPluginsReachTheSitesAndRoutes() throws Exception {
        WebConsolePlugin api = WebConsolePlugin.getInstance();
        // The two sites are the root and shop.
        assertEquals(2, api.getTabScanner().scan().size());
        DynamicBridgeRouter router = api.getDynamicBridgeRouter();
        assertEquals(4, router.getAutoCount());
        // Each description holds the source, the verb, the path regex, an arrow and
        // plugin.method().
        assertTrue(router.getRouteDescriptions().contains(
            "[AUTO] GET ^/api/stats/score/([^/]+)$ \u2192 StatsPlugin.getScore()"));
    }
}
