/*
 * Drives the admin HTTP API end to end against the one server that FullServerTest boots for this
 * class, using tokens for owner (role owner) and staff (no role in config). Each test sends a JSON
 * body with a Bearer token and checks status codes or JSON fields. Effects that the server applies
 * later on its main thread, such as kicks, bans and log lines, are polled with eventually. State
 * such as balances, bans and the logs stays on the shared server from one test to the next.
 */
package net.brarezo.webconsole;

import static net.brarezo.webconsole.TestServer.eventually;
import static net.brarezo.webconsole.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 17 to 28: the admin API behind the login. */
class AdminTest extends FullServerTest {

    static String owner;
    static String staff;

    @BeforeAll
    static void login() throws Exception {
        // login returns null when refused, so a bad account here shows up later as 401 replies,
        // not at this line.
        owner = s.login("owner", "pw");
        staff = s.login("staff", "pw");
    }

    /**
     * Parses the body as JSON without checking the status; tests that expect a failure call s.post
     * and read statusCode instead.
     */
    private static JsonNode post(String path, String body, String token) throws Exception {
        return json(s.post(path, body, token));
    }

    @Test
    void loginGivesATokenAndRoleAndEveryOtherAdminRouteWantsOne() throws Exception {
        // A fresh login returns its own token and the role stored for the account.
        JsonNode ok = post("/api/admin/login", "{\"username\":\"owner\",\"password\":\"pw\"}", null);
        assertEquals("owner", ok.get("role").asText());
        assertEquals(401, s.post("/api/admin/login", "{\"username\":\"owner\",\"password\":\"no\"}", null).statusCode());
        // The wrong password is recorded as a failure alert that names the user and the client
        // address; the test expects the loopback address 127.0.0.1.
        assertTrue(s.get("/api/admin/fail-alerts", owner).body().contains("user=owner ip=127.0.0.1"));

        // A missing token and an unknown token are both refused with 401.
        assertEquals(401, s.get("/api/admin/whoami", null).statusCode());
        assertEquals(401, s.get("/api/admin/whoami", "not-a-session").statusCode());
        assertEquals("owner", json(s.get("/api/admin/whoami", ok.get("token").asText())).get("role").asText());
        // staff has no role in config.yml and whoami reports admin for it.
        assertEquals("admin", json(s.get("/api/admin/whoami", staff)).get("role").asText());
    }

    @Test
    void reloadRereadsConfigAndDropsSessionsOfChangedAccounts() throws Exception {
        // The new temp account is only in the file until a reload, so the login right after it is
        // refused.
        s.writeConfig("temp");
        assertNull(s.login("temp", "pw"));
        assertEquals("true", post("/api/admin/reload", null, owner).get("ok").asText());
        String temp = s.login("temp", "pw");
        assertEquals(200, s.get("/api/admin/whoami", temp).statusCode());

        // Writing the config again without temp and reloading removes the account, and its open
        // session then gets 401.
        s.writeConfig();
        s.post("/api/admin/reload", null, owner);
        assertEquals(401, s.get("/api/admin/whoami", temp).statusCode());
    }

    @Test
    void economyGivesTakesSetsAndRanks() throws Exception {
        // Carol ends at 300 − 50 = 250; Bob gets 80 and is then set to 500.
        post("/api/admin/eco/give", "{\"player\":\"Carol\",\"amount\":300}", owner);
        post("/api/admin/eco/take", "{\"player\":\"Carol\",\"amount\":50}", owner);
        post("/api/admin/eco/give", "{\"player\":\"Bob\",\"amount\":80}", owner);
        post("/api/admin/eco/set", "{\"player\":\"Bob\",\"amount\":500}", owner);
        // With limit=2 the list is Bob (500) at rank 1, then Carol (250) at rank 2.
        JsonNode top = json(s.get("/api/admin/eco/top?limit=2", owner));
        assertEquals(2, top.size());
        assertEquals("Bob", top.get(0).get("name").asText());
        assertEquals(500.0, top.get(0).get("balance").asDouble());
        assertEquals(2, top.get(1).get("rank").asInt());
        assertEquals(250.0, top.get(1).get("balance").asDouble());
    }

    @Test
    void withoutAnEconomyTheEconomyRoutesAnswer503() throws Exception {
        // With Vault disabled all three economy routes answer 503, including the bridge route that
        // needs no token.
        Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");
        Bukkit.getPluginManager().disablePlugin(vault);
        // The finally block turns Vault back on, so a failed assertion does not leave the later
        // tests of this shared server without an economy.
        try {
            assertEquals(503, s.get("/api/admin/eco/top", owner).statusCode());
            assertEquals(503, s.post("/api/admin/eco/give", "{\"player\":\"Bob\",\"amount\":1}", owner).statusCode());
            assertEquals(503, s.get("/api/vault/balance/Bob", null).statusCode());
        } finally {
            ((JavaPlugin) vault).setEnabled(true);
        }
    }

    @Test
    void playersAreListedKickedBannedAndUnbanned() throws Exception {
        // The search ignores case: CAR matches only Carol.
        JsonNode found = json(s.get("/api/admin/players?q=CAR", owner));
        assertEquals(1, found.size());
        assertEquals("Carol", found.get(0).get("name").asText());

        // Carol is listed as offline in players.yml, so kicking her gives 404; Bob is online, so
        // his kick gives 200.
        assertEquals(404, s.post("/api/admin/player/kick", "{\"player\":\"Carol\"}", owner).statusCode());
        assertEquals(200, s.post("/api/admin/player/kick", "{\"player\":\"Bob\",\"reason\":\"x\"}", owner).statusCode());
        // The kick is applied later on the main thread, so the online flag is polled.
        eventually(() -> !json(s.get("/api/admin/players?q=bob", owner)).get(0).get("online").asBoolean());

        // A ban and an unban both take effect later, so each is polled the same way.
        s.post("/api/admin/player/ban", "{\"player\":\"Carol\",\"reason\":\"x\"}", owner);
        eventually(() -> json(s.get("/api/admin/players?q=carol", owner)).get(0).get("banned").asBoolean());
        s.post("/api/admin/player/unban", "{\"player\":\"Carol\"}", owner);
        eventually(() -> !json(s.get("/api/admin/players?q=carol", owner)).get(0).get("banned").asBoolean());
    }

    @Test
    void companyRankingsAndMarketPricesComeFromThePlugins() throws Exception {
        // The values come from the Company and Market test plug-ins: Acme, and diamond at 120.5.
        assertEquals("Acme", json(s.get("/api/admin/company/rankings", owner)).get(0).get("name").asText());
        assertEquals(120.5, json(s.get("/api/admin/market/prices", owner)).get("diamond").asDouble());
    }

    @Test
    void consoleRunsCommandsButNotStopOrRestart() throws Exception {
        // The command's result only shows up in the server log, where the scan reports two sites
        // (the root and shop).
        assertEquals(200, s.post("/api/admin/console", "{\"command\":\"wc scan\"}", owner).statusCode());
        eventually(() -> s.latestLog().contains("[WebConsole] 検出: 2 サイト"));
        assertEquals(403, s.post("/api/admin/console", "{\"command\":\"stop\"}", owner).statusCode());
        // The lowercase stop and "Restart now" are both refused, so the block ignores case and
        // still applies when words follow the command.
        assertEquals(403, s.post("/api/admin/console", "{\"command\":\"Restart now\"}", owner).statusCode());
    }

    @Test
    void actionLogListsDeletesAndClearsForTheOwnerOnly() throws Exception {
        s.post("/api/admin/online/broadcast", "{\"message\":\"first\"}", owner);
        s.post("/api/admin/online/broadcast", "{\"message\":\"second\"}", owner);
        // The log lists newest first, so limit=1 returns the second broadcast.
        JsonNode last = json(s.get("/api/admin/logs?limit=1", owner));
        assertEquals(1, last.size());
        assertEquals("second", last.get(0).get("detail").asText());
        String id = last.get(0).get("id").asText();

        // Deleting is for the owner only: staff gets 403, and the owner's delete of the same id
        // removes one entry.
        assertEquals(403, s.post("/api/admin/logs/delete", "{\"id\":\"" + id + "\"}", staff).statusCode());
        assertEquals(1, post("/api/admin/logs/delete", "{\"id\":\"" + id + "\"}", owner).get("removed").asInt());
        JsonNode first = json(s.get("/api/admin/logs?limit=1", owner)).get(0);
        assertEquals("first", first.get("detail").asText());
        // Delete takes either a single id or an ids array; the empty body on the next line is
        // refused with 400.
        assertEquals(1, post("/api/admin/logs/delete", "{\"ids\":[\"" + first.get("id").asText() + "\"]}", owner).get("removed").asInt());
        assertEquals(400, s.post("/api/admin/logs/delete", "{}", owner).statusCode());

        // Clearing is also for the owner only, and after it the list is empty.
        assertEquals(403, s.post("/api/admin/logs/clear", null, staff).statusCode());
        s.post("/api/admin/logs/clear", null, owner);
        assertEquals(0, json(s.get("/api/admin/logs", owner)).size());
    }

    @Test
    void loginHistoryIsListedAndClearedByTheOwnerOnly() throws Exception {
        // staff's login in login() is already in the history when this runs.
        assertTrue(s.get("/api/admin/login-logs", staff).body().contains("staff がログインしました"));
        assertEquals(403, s.post("/api/admin/login-logs/clear", null, staff).statusCode());
        s.post("/api/admin/login-logs/clear", null, owner);
        assertEquals(0, json(s.get("/api/admin/login-logs", owner)).size());
    }

    @Test
    void serverLogTailsLatestLogWithAFilter() throws Exception {
        // The filter route: matches lines containing "Route:", so it ignores case; lines=3 limits
        // the reply to three lines.
        JsonNode log = json(s.get("/api/admin/serverlog?lines=3&filter=route:", owner));
        assertEquals(3, log.get("total").asInt());
        assertTrue(log.get("lines").get(2).asText().contains("Route: GET /api/debug/call"));
    }

    @Test
    void onlinePlayersAndBroadcast() throws Exception {
        // Alice comes first in the online list from players.yml, with the default world, survival
        // mode and 20 health.
        JsonNode alice = json(s.get("/api/admin/online", owner)).get(0);
        assertEquals("Alice", alice.get("name").asText());
        assertEquals("world", alice.get("world").asText());
        assertEquals("SURVIVAL", alice.get("gameMode").asText());
        assertEquals(20.0, alice.get("health").asDouble());

        // A message of only a space is refused with 400, so blank is checked after trimming.
        assertEquals(400, s.post("/api/admin/online/broadcast", "{\"message\":\" \"}", owner).statusCode());
        s.post("/api/admin/online/broadcast", "{\"message\":\"hello all\"}", owner);
        // The broadcast reaches the server log with a fixed [Broadcast] prefix and an admin label.
        eventually(() -> s.latestLog().contains("[Broadcast] [管理者] hello all"));
    }

    @Test
    void whitelistTogglesAddsAndRemoves() throws Exception {
        // Toggle flips whatever the current state is, so the test reads it first and expects the
        // reverse, both in the reply and on a second read.
        boolean before = json(s.get("/api/admin/whitelist", owner)).get("enabled").asBoolean();
        assertEquals(!before, post("/api/admin/whitelist/toggle", null, owner).get("enabled").asBoolean());
        assertEquals(!before, json(s.get("/api/admin/whitelist", owner)).get("enabled").asBoolean());
        s.post("/api/admin/whitelist/add", "{\"player\":\"Dave\"}", owner);
        // Dave is the only whitelisted player, so he is at index 0, and the list is empty after he
        // is removed.
        assertEquals("Dave", json(s.get("/api/admin/whitelist", owner)).get("players").get(0).get("name").asText());
        s.post("/api/admin/whitelist/remove", "{\"player\":\"Dave\"}", owner);
        assertEquals(0, json(s.get("/api/admin/whitelist", owner)).get("players").size());
        // An empty player name is refused with 400.
        assertEquals(400, s.post("/api/admin/whitelist/add", "{\"player\":\"\"}", owner).statusCode());
    }
}
