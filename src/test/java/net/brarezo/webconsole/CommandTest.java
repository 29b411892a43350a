/*
 * Runs /webconsole and /wc subcommands as the console on the shared server and compares the lines
 * sent back to the sender, with the § colour codes matched literally. Also checks the sample
 * bridge YAML files that are set up at start and again on a bridge reload.
 */
package net.brarezo.webconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 3 to 9 and 34: /webconsole (/wc) from the console, and the sample bridge setup. */
class CommandTest extends FullServerTest {

    @Test
    void wcAloneShowsTheUrlAndTheSubcommands() throws Exception {
        // The first line is the URL, so it ends with the port, and the webconsole alias prints
        // exactly the same lines.
        List<String> said = s.command("wc");
        assertTrue(said.get(0).endsWith(":" + s.port), said.get(0));
        assertTrue(said.stream().anyMatch(l -> l.contains("/wc bridge reload")));
        assertEquals(said, s.command("webconsole"));
    }

    @Test
    void scanListsTheRootFirstThenEachSite() throws Exception {
        List<String> said = s.command("wc scan");
        // Two sites are found: the root comes first and maps to "/", then shop maps to "/shop/".
        assertTrue(said.get(0).contains("2 "), said.get(0));
        assertTrue(said.get(1).endsWith("\u2192 \u00a7b/"), said.get(1));
        assertTrue(said.get(2).contains("shop") && said.get(2).endsWith("/shop/"), said.get(2));
    }

    @Test
    void samplesAreSetUpAtStartAndAgainOnBridgeReload() throws Exception {
        // Only the market and company samples exist; no bank sample is written in this setup.
        assertTrue(s.file("bridges/market.yml").exists());
        assertTrue(s.file("bridges/company.yml").exists());
        assertFalse(s.file("bridges/bank.yml").exists());

        // Reloading brings the deleted file back, reports it as a new YAML setup, and counts 2
        // YAML plus 4 automatic routes, 6 in total.
        Files.delete(s.file("bridges/market.yml").toPath());
        List<String> said = s.command("wc bridge reload");
        assertTrue(s.file("bridges/market.yml").exists());
        assertTrue(said.contains("\u00a7a  新規YAML設定: \u00a7e[MarketPlugin]"), said.toString());
        assertTrue(said.containsAll(List.of("  \u00a77YAML : \u00a7e2 \u00a7fルート",
            "  \u00a77自動 : \u00a7e4 \u00a7fルート", "  \u00a77合計 : \u00a7e6 \u00a7fルート")), said.toString());
        // bridge with no action prints only its usage line.
        assertEquals(List.of("\u00a7c使い方: /wc bridge [reload|list]"), s.command("wc bridge"));
    }

    @Test
    void bridgeListShowsEveryRouteThenTheBuiltins() throws Exception {
        List<String> said = s.command("wc bridge list");
        assertTrue(said.stream().anyMatch(l -> l.contains("[YAML] GET ^/api/market/prices$ \u2192 MarketPlugin.getPrices()")));
        assertTrue(said.stream().anyMatch(l -> l.contains("[AUTO] GET ^/api/stats/top/([^/]+)$")));
        // The last line lists the built-in bridges, Vault then JobsReborn.
        assertEquals("\u00a77ビルトイン: [Vault, JobsReborn]", said.get(said.size() - 1));
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        // The extra account is refused until the reload command rereads config.yml.
        s.writeConfig("newcomer");
        assertNull(s.login("newcomer", "pw"));
        s.command("wc reload");
        assertNotNull(s.login("newcomer", "pw"));
    }

    @Test
    void bridgesAndModulesListTheirNames() throws Exception {
        List<String> bridges = s.command("wc bridges");
        assertTrue(bridges.get(0).endsWith("[Vault, JobsReborn]"));
        assertTrue(bridges.get(1).contains("YAML \u00a7e2 \u00a7f/ 自動"), bridges.get(1));

        List<String> modules = s.command("wc modules");
        // Index 0 comes before the module names, which run from Economy at index 1 to Maintenance
        // at index 11.
        assertEquals(12, modules.size());
        assertEquals("  \u00a77- \u00a7fEconomy", modules.get(1));
        assertEquals("  \u00a77- \u00a7fMaintenance", modules.get(11));
        // An unknown subcommand prints the usage line.
        assertEquals(List.of("\u00a7c使い方: /wc [scan|bridge|reload|bridges|modules]"), s.command("wc nope"));
    }
}
