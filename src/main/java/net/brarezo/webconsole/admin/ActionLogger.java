/*
 * Keeps a running record of admin-console actions in a static buffer of at most 1000 entries and
 * mirrors it to a text file in the plugin's data folder. init points at the file and reloads its
 * last 1000 lines into the buffer. log adds an entry to both the buffer and the end of the file,
 * while deletions edit the buffer and then rewrite the whole file from it. Each entry is a map of
 * id, time, action, operator and detail. Ids come from a process-wide counter and are never
 * written to the file, so entries reloaded at startup get fresh ids in file order.
 */
package net.brarezo.webconsole.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.brarezo.webconsole.WebConsolePlugin;

/**
 * ウェブ管理画面の操作ログを管理するロガー。
 * 直近N件をメモリバッファに保持し、getRecent() で取得。
 */
public class ActionLogger {

    /**
     * Caps both the in-memory buffer and the number of trailing file lines that loadFromFile reads
     * back.
     */
    private static final int MAX_ENTRIES = 1000;
    private static final String LOG_FILE = "action-logs.txt";
    /**
     * No year or zone is stored, so the time string is only for display and is kept as text.
     */
    private static final DateTimeFormatter FMT =
        DateTimeFormatter.ofPattern("MM/dd HH:mm:ss");

    /** バッファ（古い順） */
    private static final ArrayDeque<Map<String, String>> buffer = new ArrayDeque<>();
    /**
     * Stays null until init runs; both file writers return early while it is null, so entries
     * logged before init live only in memory.
     */
    private static File logFile;

    public static void init(WebConsolePlugin plugin) {
        logFile = new File(plugin.getDataFolder(), LOG_FILE);
        loadFromFile(plugin.getLogger());
    }

    /**
     * Shared by log and loadFromFile; ids are its decimal string after a pre-increment, so the
     * first entry gets "1".
     */
    private static long idCounter = 0;

    /**
     * The buffer is trimmed from the oldest end, so with 1000 entries held, a new one makes 1001
     * and the oldest is dropped. A null operator becomes "unknown" and a null detail becomes an
     * empty string.
     */
    public static synchronized void log(String action, String operator, String detail) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("id",       String.valueOf(++idCounter));
        entry.put("time",     LocalDateTime.now(ZoneId.systemDefault()).format(FMT));
        entry.put("action",   action);
        entry.put("operator", operator != null ? operator : "unknown");
        entry.put("detail",   detail != null ? detail : "");
        buffer.addLast(entry);
        if (buffer.size() > MAX_ENTRIES) buffer.pollFirst();
        appendToFile(entry);
    }

    /** ID指定削除 */
    public static synchronized boolean deleteById(String id) {
        // The given id is the receiver of equals, so it must not be null; the file is rewritten
        // only when something matched.
        boolean removed = buffer.removeIf(e -> id.equals(e.get("id")));
        if (removed) rewriteFile();
        return removed;
    }

    /** IDリスト一括削除 */
    public static synchronized int deleteByIds(List<String> ids) {
        // Duplicate ids collapse in the set, and the result is the drop in buffer size: ids
        // ["3","3","9"] with only entry 3 present return 1.
        Set<String> set = new HashSet<>(ids);
        int before = buffer.size();
        buffer.removeIf(e -> set.contains(e.get("id")));
        int removed = before - buffer.size();
        if (removed > 0) rewriteFile();
        return removed;
    }

    /**
     * Replaces the file with the buffer, oldest first, in the same "time | operator | action |
     * detail" layout that loadFromFile parses. An empty buffer leaves an empty file, and ids are
     * not written.
     */
    private static void rewriteFile() {
        if (logFile == null) return;
        try {
            List<String> lines = new ArrayList<>();
            for (Map<String, String> e : buffer) {
                lines.add(e.get("time") + " | " + e.get("operator") + " | "
                    + e.get("action") + " | " + e.get("detail"));
            }
            Files.writeString(logFile.toPath(),
                String.join("\n", lines) + (lines.isEmpty() ? "" : "\n"),
                StandardCharsets.UTF_8);
        } catch (IOException e) {
            WebConsolePlugin.getInstance().getLogger().warning("[ActionLogger] ログファイル書き込み失敗: " + e.getMessage());
        }
    }

    /**
     * Records a free-text message as action "info" by operator "system" through the synchronized
     * three-argument log.
     */
    public static void log(String message) {
        log("info", "system", message);
    }

    /**
     * Empties the buffer and deletes the file; the next appendToFile creates it again through
     * CREATE. idCounter is not reset, so ids continue from where they were.
     */
    public static synchronized void clearAll() {
        buffer.clear();
        if (logFile != null && logFile.exists()) {
            try { logFile.delete(); } catch (Exception ignored) {}
        }
    }

    /** 最新 n 件（新しい順） */
    public static synchronized List<Map<String, String>> getRecent(int n) {
        // Works on a copy reversed to newest first, so ids 1 to 5 with n=3 give 5, 4, 3. The
        // sublist views that copy, not the buffer, and n must not be negative.
        List<Map<String, String>> all = new ArrayList<>(buffer);
        Collections.reverse(all);
        return all.subList(0, Math.min(n, all.size()));
    }

    /**
     * Write errors are swallowed here, so the buffer can hold entries the file lacks until the
     * next rewriteFile.
     */
    private static void appendToFile(Map<String, String> entry) {
        if (logFile == null) return;
        try {
            logFile.getParentFile().mkdirs();
            String line = entry.get("time") + " | " + entry.get("operator") + " | "
                    + entry.get("action") + " | " + entry.get("detail");
            Files.writeString(logFile.toPath(), line + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    /**
     * Reads only the last MAX_ENTRIES lines. The split limit of 4 keeps a detail containing " | "
     * whole, and missing fields become empty strings. The file order is time, operator, action,
     * detail, while the map order follows log.
     */
    private static void loadFromFile(Logger log) {
        if (!logFile.exists()) return;
        try {
            List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
            int from = Math.max(0, lines.size() - MAX_ENTRIES);
            for (String line : lines.subList(from, lines.size())) {
                if (line.isBlank()) continue;
                String[] parts = line.split(" \\| ", 4);
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("id",       String.valueOf(++idCounter));
                entry.put("time",     parts.length > 0 ? parts[0] : "");
                entry.put("operator", parts.length > 1 ? parts[1] : "");
                entry.put("action",   parts.length > 2 ? parts[2] : "");
                entry.put("detail",   parts.length > 3 ? parts[3] : "");
                buffer.addLast(entry);
            }
            log.info("[ActionLogger] 操作ログをロード: " + buffer.size() + " 件");
        } catch (IOException e) {
            log.warning("[ActionLogger] ログファイル読み込み失敗: " + e.getMessage());
        }
    }
}
