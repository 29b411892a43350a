/*
 * Serves the end of the server's latest.log to admin clients as JSON. The handler reads the lines
 * and filter query parameters, resolveLogFile picks the file from one of two locations, and
 * tailFile reads it once, keeping only the newest matching lines. The reply carries the file name,
 * the line count and the lines.
 */
package net.brarezo.webconsole.admin.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.WebServer;

/**
 * サーバーログ閲覧モジュール
 *
 * <ul>
 *   <li>GET /api/admin/serverlog — ログ tail（最大行数・フィルター可）</li>
 * </ul>
 */
public class ServerLogModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "ServerLog"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        // ── GET /api/admin/serverlog ──────────────────────────────
        app.get("/api/admin/serverlog", ctx -> {
            // Defaults to 200; larger values are capped, so lines=5000 gives 2000, and non-numeric
            // input leaves 200. Zero or negative values pass through and give an empty list.
            int lines = 200;
            try {
                String l = ctx.queryParam("lines");
                if (l != null) lines = Math.min(Integer.parseInt(l), 2000);
            } catch (NumberFormatException ignored) {}
            String filter = ctx.queryParam("filter");

            File logFile = resolveLogFile();
            if (logFile == null || !logFile.exists()) {
                // A missing log still yields a normal JSON reply, with an error message and an
                // empty lines array.
                ctx.json(Map.of("error", "ログファイルが見つかりません", "lines", List.of()));
                return;
            }

            List<String> result = tailFile(logFile, lines, filter);
            ctx.json(Map.of("file", logFile.getName(), "total", result.size(), "lines", result));
        });
    }

    /** サーバーのログファイルを解決する。作業ディレクトリ、次にプラグインフォルダの親を起点に探す。 */
    private File resolveLogFile() {
        // ① 作業ディレクトリ/logs/latest.log
        File serverDir = new File(System.getProperty("user.dir", "."));
        // Resolved against the process working directory.
        File latestLog = new File(serverDir, "logs/latest.log");
        if (latestLog.exists()) return latestLog;
        // ② plugins/../logs/latest.log
        File pluginsDir = WebConsolePlugin.getInstance().getDataFolder().getParentFile();
        // The data folder's parent is the plugins folder, and its parent is the server root; null
        // is returned when neither location has the file.
        latestLog = new File(pluginsDir.getParentFile(), "logs/latest.log");
        if (latestLog.exists()) return latestLog;
        return null;
    }

    /** ファイル末尾から maxLines 行を抽出する。filter が指定されている場合は含む行のみ返す。 */
    private List<String> tailFile(File file, int maxLines, String filter) {
        // Used as a sliding window, so memory stays bounded by maxLines whatever the file size.
        ArrayDeque<String> deque = new ArrayDeque<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Filtering happens before the window, so the limit counts matching lines only:
                // with maxLines 2 and matches A, B, C, the result is B, C.
                if (filter != null && !filter.isBlank()
                        && !line.toLowerCase().contains(filter.toLowerCase())) continue;
                deque.addLast(line);
                if (deque.size() > maxLines) deque.pollFirst();
            }
        } catch (IOException e) {
            // A read error is appended as an extra line after whatever was collected, so the
            // caller still receives a list.
            deque.addLast("[ERROR] ファイル読み込み失敗: " + e.getMessage());
        }
        return new ArrayList<>(deque);
    }
}
