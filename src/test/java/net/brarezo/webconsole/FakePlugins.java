/*
 * Small JavaPlugin subclasses that TestServer loads under the name in each class's NAME field.
 * Each one exposes public methods that WebConsole calls by reflection, and their return values are
 * fixed so that tests can assert exact JSON.
 */
package net.brarezo.webconsole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/** Small fake plug-ins, each standing for another plug-in that WebConsole reaches by name. */
final class FakePlugins {

    public static class Company extends JavaPlugin {
        public static final String NAME = "CompanyPlugin";
        public List<Map<String, Object>> getCompanyRankings() {
            return List.of(Map.of("name", "Acme", "value", 900));
        }
    }

    public static class Market extends JavaPlugin {
        public static final String NAME = "MarketPlugin";
        public Map<String, Double> getPrices() { return Map.of("diamond", 120.5); }
    }

    public static class Jobs extends JavaPlugin {
        public static final String NAME = "JobsReborn";
        /**
         * Job is public, static and has a public getName, so it can be called by reflection on
         * each element's own class.
         */
        public static class Job {
            private final String name;
            Job(String name) { this.name = name; }
            public String getName() { return name; }
        }
        /**
         * Static, because JobsBridge invokes getJobs with a null target; the Miner, Farmer order
         * is what /api/jobs returns.
         */
        public static List<Job> getJobs() { return List.of(new Job("Miner"), new Job("Farmer")); }
    }

    /** Auto-discovered at /api/stats/...; also the target of the YAML routes in BridgeTest. */
    public static class Stats extends JavaPlugin {
        public static final String NAME = "StatsPlugin";
        /**
         * Returns the first n multiples of ten, for example 3 gives [10, 20, 30]; n of 0 or less
         * gives an empty list.
         */
        public List<Integer> getTop(int n) {
            List<Integer> top = new ArrayList<>();
            for (int i = 1; i <= n; i++) top.add(i * 10);
            return top;
        }
        public String getScore(String name) { return name + ":42"; }
        /**
         * Always throws, so a route to it gets the method_error reply with "boom".
         */
        public String getBroken() { throw new IllegalStateException("boom"); }
    }
}
