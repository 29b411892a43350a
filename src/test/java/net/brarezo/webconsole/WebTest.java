/*
 * Drives the web console over HTTP through the shared helper s: each test sends requests with
 * s.get or s.call, passing null for no session or a token from s.login. It then checks status
 * codes, headers, HTML fragments or JSON read by json. Some tests write files under dir's
 * plugins/WebConsolePlugin folder in the middle of the test, which shows that pages and the tab
 * list are read from disk on each request.
 */
package net.brarezo.webconsole;

import static net.brarezo.webconsole.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 10 to 16: the sites and the routes that need no login. */
class WebTest extends FullServerTest {

    @Test
    void sitesGetTheNavBarWithTheCurrentOneMarked() throws Exception {
        // The root page is expected inside html and body tags ahead of the nav, while the shop
        // page starts with the nav itself and ends with its own h1. In both, the current site's
        // link has class current and every other link has a style attribute.
        String root = s.get("/", null).body();
        assertTrue(root.startsWith("<html><body><nav"), root);
        assertTrue(root.contains("<a href=\"/\" class=\"current\""));
        assertTrue(root.contains("<a href=\"/shop/\" style"));

        String shop = s.get("/shop/", null).body();
        assertTrue(shop.startsWith("<nav"), shop);
        assertTrue(shop.contains("<a href=\"/shop/\" class=\"current\""));
        assertTrue(shop.endsWith("<h1>shop</h1>"));
    }

    @Test
    void otherFilesGetTheirTypeAndNothingOutsidePublicHtmlIsServed() throws Exception {
        HttpResponse<String> css = s.get("/style.css", null);
        assertEquals("text/css", css.headers().firstValue("Content-Type").orElse(""));
        assertEquals("h1{}", css.body());
        assertEquals(404, s.get("/missing.html", null).statusCode());

        // secret.txt sits one level above public_html, so the 404 shows that a dot-dot segment
        // does not reach the plug-in folder.
        Files.writeString(dir.resolve("plugins/WebConsolePlugin/secret.txt"), "secret");
        HttpResponse<String> escape = s.get("/../secret.txt", null);
        assertEquals(404, escape.statusCode());
    }

    @Test
    void tabsListTheSitesFoundNow() throws Exception {
        JsonNode tabs = json(s.get("/api/tabs", null));
        // The root site has the empty path and comes first, with shop second; adding
        // wiki/index.html makes a third tab appear on the very next request.
        assertEquals("", tabs.get(0).get("path").asText());
        assertEquals("shop", tabs.get(1).get("path").asText());
        Files.createDirectories(dir.resolve("plugins/WebConsolePlugin/public_html/wiki"));
        Files.writeString(dir.resolve("plugins/WebConsolePlugin/public_html/wiki/index.html"), "w");
        assertEquals(3, json(s.get("/api/tabs", null)).size());
    }

    @Test
    void sessionTestTellsWhetherTheHeaderHoldsALiveSession() throws Exception {
        // "nope" was never issued by login, so it counts as no session; a fresh login token counts
        // as live.
        assertFalse(json(s.get("/api/session-test", "nope")).get("sessionValid").asBoolean());
        assertTrue(json(s.get("/api/session-test", s.login("staff", "pw"))).get("sessionValid").asBoolean());
    }

    @Test
    void systemInfoAndStatus() throws Exception {
        JsonNode info = json(s.get("/api/system/info", null));
        assertEquals(2, info.get("onlinePlayers").asInt());
        assertEquals(20, info.get("maxPlayers").asInt());

        JsonNode status = json(s.get("/api/status", null));
        assertTrue(status.get("plugins").get("MarketPlugin").asBoolean());
        assertFalse(status.get("plugins").get("BankPlugin").asBoolean());
        assertTrue(status.get("plugins").get("Vault").asBoolean());
        assertTrue(status.get("dynamicRoutes").asInt() > 0);
    }

    @Test
    void debugListsAndCallsOnlyGettersOfAPlugin() throws Exception {
        // Without a plugin parameter the route answers with a usage object; an unknown plug-in
        // gives 404, and a known one lists its getters by signature.
        assertTrue(json(s.get("/api/debug", null)).has("usage"));
        assertEquals(404, s.get("/api/debug?plugin=Nope", null).statusCode());
        assertTrue(s.get("/api/debug?plugin=MarketPlugin", null).body().contains("Map getPrices()"));

        // Calling a getter needs a session (401 without one) and returns its value under result. A
        // missing method gives usage again, and onDisable, which is not a getter, is refused with
        // 400.
        assertEquals(401, s.get("/api/debug/call?plugin=MarketPlugin&method=getPrices", null).statusCode());
        String token = s.login("staff", "pw");
        JsonNode call = json(s.get("/api/debug/call?plugin=MarketPlugin&method=getPrices", token));
        assertEquals(120.5, call.get("result").get("diamond").asDouble());
        assertTrue(json(s.get("/api/debug/call?plugin=MarketPlugin", token)).has("usage"));
        assertEquals(400, s.get("/api/debug/call?plugin=MarketPlugin&method=onDisable", token).statusCode());
    }

    @Test
    void optionsAnswersThePreflight() throws Exception {
        // A preflight to an admin route needs no token and gets 204 with the allowed methods.
        HttpResponse<String> res = s.call("OPTIONS", "/api/admin/logs", null, null);
        assertEquals(204, res.statusCode());
        assertEquals("GET,POST,PUT,DELETE", res.headers().firstValue("Access-Control-Allow-Methods").orElse(""));
    }
}
