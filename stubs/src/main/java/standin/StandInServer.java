// Stand-in server (stubs/), not the real Paper: the host's part and no more.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

/**
 * A small stand-in for a Paper server, run in a server folder ({@code java -jar} on the stubs'
 * server jar) or built in-process by tests.
 *
 * <ul>
 *   <li>loads every {@code plugins/*.jar} by its plugin.yml (name, main, commands and aliases)
 *       with the data folder {@code plugins/<name>/}, and enables them in file-name order after
 *       a built-in {@code Vault} that registers an in-memory economy;</li>
 *   <li>one main thread runs the scheduled tasks, 20 ticks a second; disabling a plug-in
 *       cancels its tasks and drops its services;</li>
 *   <li>players come from {@code players.yml} ({@code online:} and {@code offline:} name lists);
 *       whitelist, bans, kicks and broadcasts are kept in memory and printed;</li>
 *   <li>each line on standard input is a console command; {@code stop} disables every plug-in
 *       and exits;</li>
 *   <li>console output also goes to {@code logs/latest.log}.</li>
 * </ul>
 */
public final class StandInServer implements Server, PluginManager, ServicesManager {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private record Registered(JavaPlugin plugin, Command command) {}
    private record Service(Plugin owner, RegisteredServiceProvider<?> provider) {}

    private final File dir;
    private final PrintStream latestLog;
    private final Handler logHandler;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Registered> commands = new ConcurrentHashMap<>();
    private final Map<Class<?>, Service> services = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /**
     * The whitelist and bans are kept only in memory and are lost on exit, while Paper stores them
     * in whitelist.json and banned-players.json.
     */
    private final Set<String> whitelist = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> bans = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
    private final ConsoleCommandSender console = message -> log(Level.INFO, strip(message));
    private volatile boolean whitelistOn;
    private volatile boolean running;
    private Thread mainThread;

    public StandInServer(File dir) throws IOException {
        this.dir = dir;
        File logs = new File(dir, "logs");
        logs.mkdirs();
        latestLog = new PrintStream(new FileOutputStream(new File(logs, "latest.log")), true, StandardCharsets.UTF_8);
        logHandler = new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();
            @Override public void publish(LogRecord r) {
                String source = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
                String text = source + formatter.formatMessage(r);
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    text += System.lineSeparator() + trace;
                }
                log(r.getLevel(), text);
            }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(logHandler);

        YamlConfiguration list = YamlConfiguration.loadConfiguration(new File(dir, "players.yml"));
        for (String name : list.getStringList("online"))  addPlayer(name, true);
        for (String name : list.getStringList("offline")) addPlayer(name, false);

        Bukkit.setServer(this);
        StandInVault vault = new StandInVault();
        vault.init(this, "Vault", new File(dir, "plugins/Vault"));
        plugins.put("Vault", vault);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")));
        server.loadJars();
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim();
            if (command.isEmpty()) continue;
            if (command.equalsIgnoreCase("stop")) {
                server.shutdown();
                System.exit(0);
            }
            server.scheduler.runTask(null, () -> server.dispatchCommand(server.console, command));
        }
        // Standard input closed: keep serving until the process is ended.
        server.mainThread.join();
    }

    // ── plug-ins ─────────────────────────────────────────────

    /** Loads every plugins/*.jar in file-name order. */
    public void loadJars() {
        File[] jars = new File(dir, "plugins").listFiles(f -> f.getName().endsWith(".jar"));
        if (jars == null) return;
        // Jars are enabled in file-name order only. Unlike Paper, depend and softdepend in
        // plugin.yml are not read, so a plug-in enabled before one it needs finds that one still
        // disabled.
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) throw new IOException("plugin.yml がありません");
                Map<?, ?> description = new Yaml().load(file.getInputStream(entry));
                load(description, new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader()));
            } catch (Exception | LinkageError e) {
                log(Level.SEVERE, "Could not load " + jar.getName() + ": " + e);
            }
        }
    }

    /** Builds a plug-in from its plugin.yml content, with its classes from the given loader. */
    public JavaPlugin load(Map<?, ?> description, ClassLoader loader) throws ReflectiveOperationException {
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
            .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(dir, "plugins/" + name));
        synchronized (plugins) { plugins.put(name, plugin); }
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((label, spec) -> {
                Registered reg = new Registered(plugin, new Command(String.valueOf(label)) {});
                commands.put(reg.command().getName().toLowerCase(), reg);
                Object aliases = spec instanceof Map<?, ?> m ? m.get("aliases") : null;
                for (Object alias : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                    commands.put(String.valueOf(alias).toLowerCase(), reg);
                }
            });
        }
        return plugin;
    }

    /** Starts the main thread, which enables the plug-ins and then ticks; returns once they are enabled. */
    public void start() throws InterruptedException {
        CountDownLatch enabled = new CountDownLatch(1);
        running = true;
        mainThread = new Thread(() -> {
            for (JavaPlugin plugin : pluginList()) {
                log(Level.INFO, "[" + plugin.getName() + "] Enabling " + plugin.getName());
                try {
                    plugin.setEnabled(true);
                } catch (Throwable t) {
                    Logger.getLogger("").log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                    disablePlugin(plugin);
                }
            }
            enabled.countDown();
            while (running) {
                scheduler.tick();
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
            List<JavaPlugin> reverse = pluginList();
            Collections.reverse(reverse);
            reverse.forEach(this::disablePlugin);
            scheduler.shutdown();
        }, "Server thread");
        mainThread.start();
        enabled.await();
    }

    /** Disables every plug-in on the main thread and stops it. */
    public void shutdown() throws InterruptedException {
        running = false;
        mainThread.join();
        Logger.getLogger("").removeHandler(logHandler);
        latestLog.close();
    }

    private List<JavaPlugin> pluginList() {
        synchronized (plugins) { return new ArrayList<>(plugins.values()); }
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return this; }

    @Override public Plugin getPlugin(String name) { synchronized (plugins) { return plugins.get(name); } }
    @Override public Plugin[] getPlugins() { return pluginList().toArray(new Plugin[0]); }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !javaPlugin.isEnabled()) return;
        log(Level.INFO, "[" + plugin.getName() + "] Disabling " + plugin.getName());
        javaPlugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        services.values().removeIf(s -> s.owner() == plugin);
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Unlike Bukkit, which keeps every provider of a service and picks one by priority, a new
        // registration here replaces the earlier one for that class, and no priority is taken.
        services.put(service, new Service(plugin, new RegisteredServiceProvider<>(provider)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Service registered = services.get(service);
        return registered != null ? (RegisteredServiceProvider<T>) registered.provider() : null;
    }

    // ── commands and console ─────────────────────────────────

    /** Gives the line to the plug-in whose command (or alias) is its first word. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        // Only the commands and aliases from the plug-ins' plugin.yml files are known. Unlike
        // Paper, there are no built-in server commands and no permission checks, so help or a
        // vanilla command gets the unknown-command reply.
        Registered reg = commands.get(words[0].toLowerCase());
        if (reg == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!reg.plugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + words[0] + "': " + reg.plugin().getName() + " is disabled.");
            return false;
        }
        try {
            return reg.plugin().onCommand(sender, reg.command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            Logger.getLogger("").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", t);
            return false;
        }
    }

    public ConsoleCommandSender getConsoleSender() { return console; }

    private synchronized void log(Level level, String text) {
        String line = "[" + LocalTime.now().format(TIME) + " " + level.getName() + "]: " + text;
        System.out.println(line);
        latestLog.println(line);
    }

    private static String strip(String message) {
        return message.replaceAll("\u00a7.", "");
    }

    // ── players ──────────────────────────────────────────────

    private void addPlayer(String name, boolean online) {
        players.put(name.toLowerCase(), new StandInPlayer(this, name, true, online));
    }

    private List<StandInPlayer> knownPlayers() {
        synchronized (players) { return new ArrayList<>(players.values()); }
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return knownPlayers().stream().filter(p -> p.online).toList();
    }

    /**
     * Fixed at 20 here, like the version string below; Paper takes the maximum from the server's
     * settings.
     */
    public int getMaxPlayers() { return 20; }

    public String getVersion() { return "stand-in 1.0 (Paper API stand-in)"; }

    public OfflinePlayer[] getOfflinePlayers() { return knownPlayers().toArray(new OfflinePlayer[0]); }

    private StandInPlayer known(String name) {
        synchronized (players) { return players.get(name.toLowerCase()); }
    }

    /** Answers for any name; one that never played has {@code hasPlayedBefore() == false}. */
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = known(name);
        return known != null ? known : new StandInPlayer(this, name, false, false);
    }

    public Player getPlayerExact(String name) {
        StandInPlayer known = known(name);
        return known != null && known.online ? known : null;
    }

    public BanList getBanList(BanList.Type type) {
        // The ban type is ignored, and the returned list supports only pardon, which drops the
        // name from the in-memory set.
        return target -> {
            if (bans.remove(target)) log(Level.INFO, "[Ban] " + target + " のBANを解除");
        };
    }

    BanEntry ban(String name, String reason, String source) {
        bans.add(name);
        log(Level.INFO, "[Ban] " + name + ": " + reason + " (by " + source + ")");
        return new BanEntry() {};
    }

    boolean isBanned(String name) { return bans.contains(name); }

    void kick(StandInPlayer player, Component message) {
        player.online = false;
        String text = message instanceof TextComponent t ? t.content() : String.valueOf(message);
        log(Level.INFO, "[Kick] " + player.getName() + ": " + strip(text));
    }

    public int broadcastMessage(String message) {
        log(Level.INFO, "[Broadcast] " + strip(message));
        return getOnlinePlayers().size();
    }

    public boolean hasWhitelist() { return whitelistOn; }

    public void setWhitelist(boolean value) {
        whitelistOn = value;
        log(Level.INFO, "[Whitelist] " + (value ? "ON" : "OFF"));
    }

    void setWhitelisted(String name, boolean value) {
        if (value ? whitelist.add(name) : whitelist.remove(name)) {
            log(Level.INFO, "[Whitelist] " + name + (value ? " を追加" : " を削除"));
        }
    }

    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> result = new LinkedHashSet<>();
        for (String name : whitelist) result.add(getOfflinePlayer(name));
        return result;
    }
}
