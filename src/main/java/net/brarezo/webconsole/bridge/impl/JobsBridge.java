/*
 * Serves GET /api/jobs by reflection on the loaded plug-in's class: it calls a static getJobs()
 * that returns a collection, then getName() on each element, and sends the names as a JSON array.
 * Any reflective, cast or null failure becomes a 500 reply with the exception message.
 */
package net.brarezo.webconsole.bridge.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.brarezo.webconsole.bridge.PluginBridge;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.plugin.Plugin;

/**
 * JobsReborn ブリッジ: GET /api/jobs — 職業名の一覧。
 * Jobs API には依存せず、リフレクションで static getJobs() と各 Job の getName() を呼ぶ。
 */
public class JobsBridge implements PluginBridge {

    @Override public String getPluginName() { return "JobsReborn"; }
    @Override public String getApiPath()    { return "/api/jobs"; }

    @Override
    public void registerRoutes(WebServer app, Plugin plugin) {

        // The handler runs on each request, so the job list is read again every time rather than
        // once at registration.
        app.get(getApiPath(), ctx -> {
            // String.valueOf keeps a null exception message from reaching Map.of, which rejects
            // null values.
            try {
                // invoke(null) works only because getJobs is static; on an instance method it
                // would throw, and the catch turns that into a 500.
                Collection<?> jobs = (Collection<?>) plugin.getClass().getMethod("getJobs").invoke(null);
                List<String> names = new ArrayList<>();
                for (Object job : jobs) {
                    // getName is looked up on each element's own runtime class, and String.valueOf
                    // writes a null name as the text "null" instead of failing.
                    names.add(String.valueOf(job.getClass().getMethod("getName").invoke(job)));
                }
                // Order follows the collection's iteration order, so the test plug-in's Miner then
                // Farmer gives ["Miner","Farmer"].
                ctx.json(names);
            } catch (Exception e) { ctx.status(500).json(Map.of("error", String.valueOf(e.getMessage()))); }
        });
    }
}
