/*
 * Checks web-admin logins against accounts in the plugin config, issues random bearer tokens, and
 * keeps sessions in memory that are checked against the current config again on each use.
 * Successful logins go into a 500-line history held in memory and appended to a file, which is
 * trimmed to the same size after each write. Failed logins are counted per IP and kept as at most
 * 50 alert strings in memory only. The constructor publishes the instance for getInstance and
 * loads earlier history. The config is read fresh on every check, so changing or removing an
 * account ends its sessions at the next isValid or purgeExpired.
 */
package net.brarezo.webconsole.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.brarezo.webconsole.WebConsolePlugin;

import org.bukkit.configuration.file.FileConfiguration;

public class AdminAuth {

    private static final int MAX_LOGS = 500;
    private static final String LOG_FILE = "login-logs.txt";
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * volatile, so a reference assigned in the constructor is seen by other threads calling
     * getInstance.
     */
    private static volatile AdminAuth INSTANCE;
    public static AdminAuth getInstance() { return INSTANCE; }

    private final WebConsolePlugin plugin;
    private final Logger log;
    private final File logFile;

    /** ログイン履歴（メモリ保持） */
    private final ArrayDeque<String> loginLogs = new ArrayDeque<>();

    /** トークン → {username, password} */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    /** IP別ログイン失敗回数 */
    private final Map<String, AtomicInteger> failCount = new ConcurrentHashMap<>();
    /** アラートログ（直近50件） */
    private final ArrayDeque<String> failAlerts = new ArrayDeque<>();

    public AdminAuth(WebConsolePlugin plugin) {
        this.plugin  = plugin;
        this.log     = plugin.getLogger();
        this.logFile = new File(plugin.getDataFolder(), LOG_FILE);
        INSTANCE = this;
        loadLogsFromFile();
    }

    // ────────────────────────────────────────────
    // 認証
    // ────────────────────────────────────────────

    public String login(String username, String password) {
        // Every caller without an IP shares the single "unknown" failure counter.
        return login(username, password, "unknown");
    }

    /**
     * Returns null on bad credentials and a new token on success. Alerts are capped at 50, so the
     * 51st alert pushes out the oldest.
     */
    public String login(String username, String password, String ip) {
        if (!checkCredentials(username, password)) {
            // IP別の失敗回数をインクリメント
            AtomicInteger cnt = failCount.computeIfAbsent(ip, k -> new AtomicInteger(0));
            int fails = cnt.incrementAndGet();
            String alert = "[" + LocalDateTime.now(ZoneId.systemDefault()).format(FMT) + "] ログイン失敗: user=" + username + " ip=" + ip + " 累計=" + fails + "回";
            log.warning("[Auth] " + alert);
            synchronized (failAlerts) {
                failAlerts.addLast(alert);
                if (failAlerts.size() > 50) failAlerts.pollFirst();
            }
            return null;
        }
        // ランダムなトークンを発行し、セッションとして保持
        byte[] buf = new byte[32];
        // 32 random bytes encoded as URL-safe Base64 without padding give a 43-character token.
        RANDOM.nextBytes(buf);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
        // Keeping the password lets isValid, getRole and purgeExpired run checkCredentials again
        // against the config as it is now.
        sessions.put(token, new String[] { username, password });
        String entry = "[" + LocalDateTime.now(ZoneId.systemDefault()).format(FMT) + "] " + username + " がログインしました";
        appendLog(entry);
        log.info("[Auth] login成功: user=" + username);
        return token;
    }

    /**
     * A session whose stored username and password no longer match the config is removed on the
     * spot, so it fails at once after an account edit.
     */
    public boolean isValid(String token) {
        if (token == null || token.isBlank()) return false;
        try {
            String[] session = sessions.get(token);
            if (session == null) return false;
            if (!checkCredentials(session[0], session[1])) {
                sessions.remove(token);
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the "role" of the first account whose username matches the session. It falls back to
     * "admin" for a blank or unknown token, an unlisted user, a missing role key or any exception.
     */
    public String getRole(String token) {
        if (token == null || token.isBlank()) return "admin";
        try {
            String[] session = sessions.get(token);
            if (session == null) return "admin";
            String username = session[0];
            FileConfiguration cfg = plugin.getConfig();
            List<Map<?, ?>> accounts = cfg.getMapList("admin.accounts");
            for (Map<?, ?> account : accounts) {
                @SuppressWarnings("unchecked") Map<Object, Object> acc = (Map<Object, Object>) account;
                if (username.equals(String.valueOf(acc.getOrDefault("username", "")))) {
                    return String.valueOf(acc.getOrDefault("role", "admin"));
                }
            }
        } catch (Exception ignored) {}
        return "admin";
    }

    /**
     * When admin.accounts is non-empty only that list is checked. Otherwise the single
     * admin.username (default "admin") and admin.password are used, and no configured password
     * means no login. Values pass through String.valueOf, so a numeric YAML password 1234 matches
     * "1234".
     */
    private boolean checkCredentials(String username, String password) {
        FileConfiguration cfg = plugin.getConfig();
        List<Map<?, ?>> accounts = cfg.getMapList("admin.accounts");
        if (!accounts.isEmpty()) {
            for (Map<?, ?> account : accounts) {
                @SuppressWarnings("unchecked") Map<Object, Object> acc = (Map<Object, Object>) account;
                String u = String.valueOf(acc.getOrDefault("username", ""));
                String p = String.valueOf(acc.getOrDefault("password", ""));
                if (u.equals(username) && p.equals(password)) return true;
            }
            return false;
        }
        String u = cfg.getString("admin.username", "admin");
        String p = cfg.getString("admin.password", null);
        return u.equals(username) && p != null && p.equals(password);
    }

    // ────────────────────────────────────────────
    // ログアウト
    // ────────────────────────────────────────────

    public void logout(String token) {
        // A null token is ignored; an unknown token is a no-op.
        if (token != null) sessions.remove(token);
    }

    /**
     * Clears the in-memory history and deletes the file; appendLog creates it again on the next
     * login.
     */
    public synchronized void clearLoginLogs() {
        loginLogs.clear();
        if (logFile.exists()) { try { logFile.delete(); } catch (Exception ignored) {} }
    }

    /**
     * failAlerts is guarded by its own monitor, as in login, so it is copied under that lock; the
     * copy is then reversed to newest first.
     */
    public synchronized List<String> getFailAlerts() {
        List<String> list;
        synchronized (failAlerts) {
            list = new ArrayList<>(failAlerts);
        }
        Collections.reverse(list);
        return list;
    }

    // ────────────────────────────────────────────
    // ユーティリティ
    // ────────────────────────────────────────────

    public static String extractToken(String authHeader) {
        // The "Bearer " prefix check is case-sensitive, so "Bearer abc " gives "abc", while a
        // header without the prefix is returned whole, only trimmed.
        if (authHeader == null) return null;
        return authHeader.startsWith("Bearer ")
                ? authHeader.substring(7).trim()
                : authHeader.trim();
    }

    /** セッション有効数 */
    public int getSessionCount() { return sessions.size(); }

    /** ログイン履歴を新しい順で返す */
    public synchronized List<String> getLoginLogs() {
        List<String> list = new ArrayList<>(loginLogs);
        Collections.reverse(list);
        return list;
    }

    /** 認証情報が無効になったセッションを削除 */
    public void purgeExpired() {
        // Applies the same config check as isValid to every session at once.
        sessions.entrySet().removeIf(e -> !checkCredentials(e.getValue()[0], e.getValue()[1]));
    }

    // ────────────────────────────────────────────
    // ログ永続化
    // ────────────────────────────────────────────

    private synchronized void appendLog(String entry) {
        // Drops the oldest lines from the memory deque until at most MAX_LOGS remain.
        loginLogs.addLast(entry);
        while (loginLogs.size() > MAX_LOGS) loginLogs.pollFirst();
        try {
            plugin.getDataFolder().mkdirs();
            Files.writeString(logFile.toPath(), entry + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Reads the file back after each append, so it never holds more than MAX_LOGS lines
            // for long.
            trimFile();
        } catch (IOException e) {
            log.warning("[Auth] ログファイル書き込み失敗: " + e.getMessage());
        }
    }

    /**
     * Loads only the last MAX_LOGS lines and skips blank ones, so the deque starts in file order,
     * oldest first.
     */
    private synchronized void loadLogsFromFile() {
        if (!logFile.exists()) return;
        try {
            List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
            int from = Math.max(0, lines.size() - MAX_LOGS);
            for (String line : lines.subList(from, lines.size())) {
                if (!line.isBlank()) loginLogs.addLast(line);
            }
            log.info("[Auth] ログイン履歴ロード: " + loginLogs.size() + " 件");
        } catch (IOException e) {
            log.warning("[Auth] ログファイル読み込み失敗: " + e.getMessage());
        }
    }

    private void trimFile() throws IOException {
        List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
        if (lines.size() <= MAX_LOGS) return;
        List<String> trimmed = lines.subList(lines.size() - MAX_LOGS, lines.size());
        Files.writeString(logFile.toPath(),
            String.join("\n", trimmed) + "\n", StandardCharsets.UTF_8);
    }
}
