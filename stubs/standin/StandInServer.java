// Stand-in Minecraft server: the runnable server (org.bukkit.Server) that loads the plug-in of plugin.yml and ticks 20 times a second.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Start: {@code main [--advancedban]}. Reads console lines from standard input (see {@link Console}) and runs
 * each on the main (tick) thread at the next tick; at {@code stop} or the end of input it disables the plug-ins and exits.
 * Plug-in files go to {@code run/plugins/<name>/} under the working directory.
 */
public final class StandInServer implements Server {
    static final Logger LOG = Logger.getLogger("Minecraft");
    /** Queued at the end of input; compared by identity, so no line read can be it. */
    private static final String END = new String("end of input");

    private final File runDir = new File("run");
    private final File pluginsDir = new File(runDir, "plugins");
    private final File playedFile = new File(runDir, "players.txt");
    private final StandInWorld world = new StandInWorld(this, "world");
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInBanList banList = new StandInBanList();
    /** Started with --advancedban: AdvancedBan's commands and login check are on. */
    private boolean advancedBan;
    private final StandInConsole console = new StandInConsole();
    private final Console verbs = new Console(this);
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, String> played = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Semaphore waitReached = new Semaphore(0);
    private final List<Plugin> enableOrder = new ArrayList<>();
    private volatile Thread mainThread;
    private volatile long tick;
    private volatile boolean running = true;
    private int chatThreads;

    public static void main(String[] args) {
        // The start runs the plug-in's classes unshaded, so bStats sits in its own package, not the relocated one.
        if (System.getProperty("bstats.relocatecheck") == null) System.setProperty("bstats.relocatecheck", "false");
        new StandInServer().run(Arrays.asList(args));
    }

    private void run(List<String> args) {
        mainThread = Thread.currentThread();
        LogPrinter.install();
        Bukkit.setServer(this);
        LOG.info("Starting stand-in server " + getVersion() + " in " + runDir.getAbsolutePath());
        try {
            disableBStats();
            readPlayed();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not prepare " + runDir, e);
        }
        listPlugin("packetevents", "2.7.0");
        advancedBan = args.contains("--advancedban");
        if (advancedBan) listPlugin("AdvancedBan", "2.3.0");
        loadPlugin();
        Thread reader = new Thread(this::readConsole, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        Out.server("ready; plug-ins: " + String.join(", ", Arrays.stream(pluginManager.getPlugins()).map(Plugin::getName).toList()));
        long next = System.nanoTime();
        while (running) {
            tick++;
            scheduler.tick(tick);
            for (StandInPlayer p : onlineList()) p.tickOnline(tick);
            String line;
            while (running && (line = lines.poll()) != null) {
                if (line == END) stop();
                else verbs.execute(line);
                // The lines after a wait run at a later tick, even after "wait 0".
                if (line.trim().toLowerCase(java.util.Locale.ROOT).startsWith("wait")) break;
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else next = System.nanoTime();
        }
        shutdown();
    }

    /** bStats reads run/plugins/bStats/config.yml; with enabled: false it sends nothing off this machine. */
    private void disableBStats() throws IOException {
        File config = new File(new File(pluginsDir, "bStats"), "config.yml");
        if (config.exists()) return;
        Files.createDirectories(config.getParentFile().toPath());
        Files.writeString(config.toPath(), "# Stand-in server: bStats stays off, nothing is sent.\nenabled: false\nserverUuid: "
                + UUID.randomUUID() + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
    }

    private void readPlayed() throws IOException {
        if (playedFile.exists()) {
            for (String n : Files.readAllLines(playedFile.toPath())) if (!n.isBlank()) played.put(n.trim().toLowerCase(Locale.ROOT), n.trim());
        }
    }

    /** A plug-in the server only lists as loaded and enabled (PacketEvents, AdvancedBan), so the project finds it. */
    private static final class ListedPlugin extends JavaPlugin {}

    private void listPlugin(String name, String version) {
        ListedPlugin p = new ListedPlugin();
        p.init(this, new PluginDescriptionFile(name, version, ListedPlugin.class.getName()), new File(pluginsDir, name));
        pluginManager.add(p);
        enable(p);
    }

    /** Loads the plug-in whose plugin.yml is on the class path: constructor, init, onLoad, commands, enable. */
    private void loadPlugin() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StandInServer.class.getClassLoader();
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            LOG.warning("No plugin.yml on the class path: no plug-in to load");
            return;
        }
        JavaPlugin plugin;
        PluginDescriptionFile description;
        try (InputStream in = url.openStream()) {
            description = new PluginDescriptionFile(in);
            LOG.info("Loading " + description.getName() + " v" + description.getVersion());
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(pluginsDir, description.getName()));
            pluginManager.add(plugin);
            plugin.onLoad();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Could not load the plug-in of " + url, t);
            return;
        }
        registerCommands(plugin, description);
        enable(plugin);
    }

    /** Each command of plugin.yml, by its name, its aliases and "plugin:name"; a name taken first stays. */
    private void registerCommands(Plugin plugin, PluginDescriptionFile description) {
        String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> props = e.getValue();
            List<String> aliases = new ArrayList<>();
            if (props.get("aliases") instanceof List<?> list) for (Object a : list) aliases.add(String.valueOf(a));
            else if (props.get("aliases") != null) aliases.add(String.valueOf(props.get("aliases")));
            command.setAliases(aliases);
            if (props.get("permission") != null) command.setPermission(String.valueOf(props.get("permission")));
            if (props.get("usage") != null) command.setUsage(String.valueOf(props.get("usage")));
            List<String> labels = new ArrayList<>(List.of(e.getKey()));
            labels.addAll(aliases);
            for (String label : labels) {
                String l = label.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(l, command);
                commands.putIfAbsent(prefix + l, command);
            }
        }
    }

    private void enable(Plugin plugin) {
        LOG.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        enableOrder.add(plugin);
        // No PluginEnableEvent is called, unlike Bukkit's loader, which calls one once the plug-in
        // is enabled.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion()
                    + " (Is it up to date?)", t);
        }
    }

    /**
     * Reader thread: queues each line for the next tick. After a "wait TICKS" line it waits until the main thread
     * has reached that line, then pauses reading that long in real time.
     */
    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
                String[] w = line.trim().split("\\s+");
                if (w[0].equalsIgnoreCase("wait") && w.length > 1 && w[1].matches("\\d+")) {
                    waitReached.acquire();
                    Thread.sleep(50L * Long.parseLong(w[1]));
                }
            }
        } catch (IOException | InterruptedException e) {
            LOG.log(Level.WARNING, "Console input failed", e);
        }
        lines.add(END);
    }

    /** The main thread reached a "wait" line. */
    void waitReached() { waitReached.release(); }

    void stop() { running = false; }

    /** Disables the plug-ins (last enabled first), disconnects the players, stops the tasks and exits. */
    private void shutdown() {
        LOG.info("Stopping server");
        List<Plugin> order = new ArrayList<>(enableOrder);
        Collections.reverse(order);
        for (Plugin p : order) pluginManager.disablePlugin(p);
        for (StandInPlayer p : onlineList()) p.kickPlayer("Server closed");
        scheduler.shutdown();
        try {
            Files.createDirectories(runDir.toPath());
            Files.write(playedFile.toPath(), new ArrayList<>(played.values()));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not save " + playedFile, e);
        }
        Out.server("stopped");
        System.exit(0);
    }

    // --- players ---

    List<StandInPlayer> onlineList() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    StandInPlayer getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    boolean hasPlayed(String name) { return played.containsKey(name.toLowerCase(Locale.ROOT)); }

    boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A banned name is refused; otherwise the player (with what they had last time this run) is online and joins.
     * A brand (as the protocol writes it, or null) is sent on minecraft:brand before the join event.
     */
    StandInPlayer join(String name, boolean op, byte[] brand) {
        String key = name.toLowerCase(Locale.ROOT);
        if (online.containsKey(key)) {
            Out.server(name + " is already online");
            return null;
        }
        // No AsyncPlayerPreLoginEvent or PlayerLoginEvent is called, unlike a real server, so no
        // listener can see or refuse the login before the join.
        StandInBanList.Entry ban = banList.entry(name);
        if (ban != null) {
            Out.to(name, "kick: You are banned from this server.\nReason: " + ban.reason());
            return null;
        }
        if (advancedBan && AdvancedBanCommands.banned(name)) {
            Out.to(name, "kick: You are banned (AdvancedBan).");
            return null;
        }
        if (op) setOp(name, true);
        StandInPlayer p = known.computeIfAbsent(key, k -> new StandInPlayer(this, name, world.spawn()));
        p.connect(played.putIfAbsent(key, name) != null);
        online.put(key, p);
        LOG.info(p.getName() + " logged in with entity id " + p.getEntityId() + " at ([" + world.getName() + "]"
                + xyz(p.getLocation()) + ")");
        ClientPackets.join(p);
        if (brand != null) ClientPackets.pluginMessage(p, "minecraft:brand", brand);
        PlayerJoinEvent event = new PlayerJoinEvent(p, "§e" + p.getName() + " joined the game");
        pluginManager.callEvent(event);
        if (p.isOnline() && event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            for (StandInPlayer other : onlineList()) other.sendMessage(event.getJoinMessage());
        }
        return p;
    }

    /** The player leaves: quit event, open window closed, connection gone. */
    void disconnect(StandInPlayer p) {
        if (!p.isOnline() || online.get(p.getName().toLowerCase(Locale.ROOT)) != p) return;
        PlayerQuitEvent event = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        pluginManager.callEvent(event);
        if (p.inContainer()) p.closeInventory();
        online.remove(p.getName().toLowerCase(Locale.ROOT));
        p.disconnect();
        ClientPackets.quit(p);
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            for (StandInPlayer other : onlineList()) other.sendMessage(event.getQuitMessage());
        }
    }

    /** A command line typed by a player (with its '/'): the preprocess event first, then the command. */
    void playerCommand(StandInPlayer p, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        LOG.info(p.getName() + " issued server command: " + event.getMessage());
        dispatchCommand(p, event.getMessage().substring(1));
    }

    /** Chat: an {@link AsyncPlayerChatEvent} (on its own thread when async, which the caller waits for), then the line to each recipient. */
    void chat(StandInPlayer p, String message, boolean async) {
        Runnable task = () -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(async, p, message, new LinkedHashSet<>(onlineList()));
            pluginManager.callEvent(event);
            if (event.isCancelled()) return;
            // The line is built from the name and message only. A real server applies
            // event.getFormat() with the display name and also logs the chat to the console.
            for (Player r : event.getRecipients()) r.sendMessage("<" + p.getName() + "> " + event.getMessage());
        };
        if (!async) {
            task.run();
            return;
        }
        Thread t = new Thread(task, "Async Chat Thread - #" + chatThreads++);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- package access for the other stand-in classes ---

    StandInPluginManager pluginManager() { return pluginManager; }
    StandInMessenger messenger() { return messenger; }
    StandInBanList banList() { return banList; }
    StandInWorld world() { return world; }
    long tick() { return tick; }
    Command command(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }

    static String xyz(Location l) { return String.format(Locale.ROOT, "%.3f, %.3f, %.3f", l.getX(), l.getY(), l.getZ()); }

    // --- org.bukkit.Server ---

    public String getName() { return "StandIn"; }
    public String getVersion() { return "standin-1.0 (MC: 1.21.4)"; }
    /**
     * This is fixed. A real server reports the online-mode setting of server.properties.
     */
    public boolean getOnlineMode() { return false; }
    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(onlineList()); }

    /** The online player of that name, else the one whose name starts with it most closely. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer p : onlineList()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix) && p.getName().length() - prefix.length() < delta) {
                found = p;
                delta = p.getName().length() - prefix.length();
            }
        }
        return found;
    }

    public Player getPlayer(UUID id) {
        for (StandInPlayer p : onlineList()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : new StandInOfflinePlayer(this, name);
    }

    /** The online player, else the player who has played here with that UUID, else one of no known name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        for (String name : played.values()) {
            if (StandInOfflinePlayer.uuidOf(name).equals(id)) return new StandInOfflinePlayer(this, name, id);
        }
        return new StandInOfflinePlayer(this, null, id);
    }

    public World getWorld(UUID uid) { return world.getUID().equals(uid) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }
    public StandInPluginManager getPluginManager() { return pluginManager; }
    public StandInScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Runs a command line (no '/') as the sender: the plug-in's command of that label, else the server's own
     * kick, ban and pardon, else "Unknown command".
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        Command command = command(label);
        if (command != null) {
            try {
                command.execute(sender, label, args);
            } catch (Throwable t) {
                sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
                LOG.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command, t);
            }
            return true;
        }
        if (advancedBan && AdvancedBanCommands.run(this, sender, label, args)) return true;
        if (verbs.vanillaCommand(sender, label, args)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** Sends the message to every player and the console; answers how many players got it. */
    public int broadcastMessage(String message) {
        List<StandInPlayer> players = onlineList();
        // Every online player gets it with no check of bukkit.broadcast.user, and the count leaves
        // out the console. Bukkit sends only to holders of that permission and counts every
        // recipient, the console included.
        for (StandInPlayer p : players) p.sendMessage(message);
        console.sendMessage(message);
        return players.size();
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size < 9 || size > 54) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54, not " + size);
        return new StandInInventory(owner, size, InventoryType.CHEST, title);
    }

    /**
     * The type is ignored, so name and IP bans share one list here, while Bukkit keeps a separate
     * list for each type.
     */
    public BanList getBanList(BanList.Type type) { return banList; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public PluginCommand getPluginCommand(String name) {
        return command(name) instanceof PluginCommand pc ? pc : null;
    }

    public Logger getLogger() { return LOG; }
    public StandInMessenger getMessenger() { return messenger; }
}
