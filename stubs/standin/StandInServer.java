// Stand-in for a Minecraft server (README); its one team hides its entries' name tags.
package standin;

import com.comphenix.protocol.*;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.PlayerInfoData;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.logging.*;

import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent.Action;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.*;
import org.bukkit.scoreboard.*;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler,
    ScoreboardManager, Scoreboard, Team, ProtocolManager, CommandSender {
    private final Path folder;
    private final PrintStream out;
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Set<String> invisible = new HashSet<>();
    private final Set<String> teamEntries = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;
    private Team team;
    private long tick;
    // Console lines wait out the start's first second.
    private long holdUntil = 20;
    private boolean running = true;

    public StandInServer(final Path folder, final PrintStream out) {
        this.folder = folder;
        this.out = out;
        ProtocolLibrary.setProtocolManager(this);
    }

    // Reads console lines from standard input; the optional argument is the server folder.
    public static void main(final String[] args) throws Exception {
        final StandInServer server =
            new StandInServer(Path.of(args.length > 0 ? args[0] : "server"), System.out);
        final Queue<String> lines = new ConcurrentLinkedQueue<>();
        final Thread reader = new Thread(() -> {
            final Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        });
        reader.start();
        server.start();
        while (server.running) {
            server.tick();
            while (server.running && server.tick >= server.holdUntil && !lines.isEmpty()) {
                try {
                    server.run(lines.poll());
                } catch (final RuntimeException exception) {
                    server.sendMessage(exception.toString());
                }
            }
            Thread.sleep(50L);
        }
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    public void start() throws ReflectiveOperationException {
        final Map<String, Object> description =
            new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        ((Map<String, ?>) description.get("commands")).keySet()
            .forEach(name -> commands.put(name, new PluginCommand()));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"))
            .getDeclaredConstructor().newInstance();
        plugin.init(this, folder.resolve("plugins/" + description.get("name")).toFile(),
            new Logger(null, null) {
                @Override
                public void log(final LogRecord record) {
                    // Prints the raw message text with no plugin-name prefix, parameter formatting
                    // or throwable, unlike Bukkit's plugin logger.
                    out.println("[" + record.getLevel() + "] " + record.getMessage());
                }
            }, commands);
        plugin.onEnable();
    }

    public void tick() {
        tick++;
        for (final Task task : tasks) {
            // A task of period 0 runs once.
            if (task.period() == 0 ? tasks.remove(task)
                : tick >= task.delay() && (tick - task.delay()) % task.period() == 0) {
                task.body().accept(task);
            }
        }
    }

    public void run(final String line) {
        final String[] words = line.trim().split("\\s+");
        final String verb = words[0];
        if (verb.startsWith("/")) {
            dispatch(this, words, 0);
        } else if (words.length > 1 && words[1].startsWith("/")) {
            dispatch(player(verb), words, 1);
        } else if (verb.equals("stop")) {
            running = false;
            disablePlugin(plugin);
        } else if (verb.equals("op")) {
            ops.add(words[1]);
        } else if (verb.equals("wait")) {
            holdUntil = tick + Long.parseLong(words[1]) * 20L;
        } else if (verb.equals("join")) {
            final StandInPlayer player = new StandInPlayer(words[1]);
            online.put(player.id, player);
            // As on a real server: listed to everyone, and sees everyone listed.
            online.values().forEach(other -> {
                other.listed.add(player.id);
                player.listed.add(other.id);
            });
            final PlayerJoinEvent event = new PlayerJoinEvent(player, words[1] + " joined the game");
            callEvent(event);
            chat(event.getJoinMessage());
        } else {
            final StandInPlayer player = player(words[1]);
            switch (verb) {
                case "quit" -> {
                    final PlayerQuitEvent event =
                        new PlayerQuitEvent(player, player.name + " left the game");
                    callEvent(event);
                    online.remove(player.id);
                    chat(event.getQuitMessage());
                }
                case "view" -> out.println("[view " + player.name + "] tab list: "
                    + names(other -> player.listed.contains(other.id)) + "; hidden name tags: "
                    + names(other -> other != player && teamEntries.contains(other.name)));
                case "drink" -> callEvent(new EntityPotionEffectEvent(player,
                    PotionEffectType.INVISIBILITY,
                    invisible.add(player.name) ? Action.ADDED : Action.CHANGED));
                case "clear" -> {
                    if (invisible.remove(player.name)) {
                        callEvent(new EntityPotionEffectEvent(player,
                            PotionEffectType.INVISIBILITY, Action.CLEARED));
                    }
                }
                default -> { }
            }
        }
    }

    private StandInPlayer player(final String name) {
        return online.values().stream().filter(player -> player.name.equals(name)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private String names(final Predicate<StandInPlayer> filter) {
        return String.join(", ",
            online.values().stream().filter(filter).map(player -> player.name).toList());
    }

    private void chat(final String message) {
        if (message != null) {
            out.println("[chat] " + message);
        }
    }

    private void dispatch(final CommandSender sender, final String[] words, final int at) {
        final String label = words[at].substring(1);
        final PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.getExecutor().onCommand(sender, command, label,
                Arrays.copyOfRange(words, at + 1, words.length));
        }
    }

    private void callEvent(final Object event) {
        for (final Registration handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (final ReflectiveOperationException exception) {
                    // A failing handler stops the remaining handlers and the rest of the console
                    // line, where Bukkit logs the error and goes on to the next handler.
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin owner) {
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                handlers.add(new Registration(annotation.priority(), listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    @Override
    public void disablePlugin(final Plugin owner) {
        if (!commands.isEmpty()) {
            plugin.onDisable();
            tasks.clear();
            handlers.clear();
            commands.clear();
        }
    }

    @Override
    public BukkitTask runTask(final Plugin owner, final Runnable body) {
        final Task task = new Task(0, 0, ignored -> body.run());
        tasks.add(task);
        return task;
    }

    @Override
    public void runTaskTimer(
        final Plugin owner,
        final Consumer<? super BukkitTask> body,
        final long delay,
        final long period
    ) {
        // A delay of 0 first runs a whole period late: added at tick 5 with period 20, the task
        // first matches at tick 25, whereas Bukkit runs it on the next tick.
        tasks.add(new Task(tick + delay, period, body));
    }

    @Override
    public void sendServerPacket(final Player receiver, final PacketContainer packet) {
        final Set<UUID> listed = ((StandInPlayer) receiver).listed;
        // Stands in for delivery to a client: only the listed flag of each entry in the packet's
        // second player-info list is kept, as the receiver's tab list.
        for (final PlayerInfoData entry : packet.getPlayerInfoDataLists().read(1)) {
            if (entry.isListed()) {
                listed.add(entry.getProfileId());
            } else {
                listed.remove(entry.getProfileId());
            }
        }
    }

    @Override
    public Team registerNewTeam(final String name) {
        // The name is ignored and a second call returns the same single team, where Bukkit makes
        // one team per name and rejects a name already taken.
        team = this;
        return team;
    }

    /**
     * Options are dropped; entries' name tags count as hidden whatever the option, whereas Bukkit
     * stores it.
     */
    @Override public void setOption(final Option option, final OptionStatus status) { }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(final UUID id) { return online.get(id); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public ScoreboardManager getScoreboardManager() { return this; }
    @Override public Scoreboard getMainScoreboard() { return this; }
    /**
     * Returns the single team for any name, or null before registerNewTeam, where Bukkit looks the
     * name up.
     */
    @Override public Team getTeam(final String name) { return team; }
    @Override public void addEntry(final String entry) { teamEntries.add(entry); }
    @Override public boolean removeEntry(final String entry) { return teamEntries.remove(entry); }
    @Override public void sendMessage(final String message) { out.println("[console] " + message); }
    @Override public boolean hasPermission(final String name) { return true; }
    @Override public String getName() { return "CONSOLE"; }

    private record Registration(EventPriority priority, Listener listener, Method method) { }

    private record Task(long delay, long period, Consumer<? super BukkitTask> body)
        implements BukkitTask { }

    private final class StandInPlayer implements Player {
        private final String name;
        // As an offline-mode server derives it.
        private final UUID id;
        private final Set<UUID> listed = new HashSet<>();

        private StandInPlayer(final String name) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public void sendMessage(final String message) { out.println("[to " + name + "] " + message); }
        /**
         * Only ops hold any permission here; Bukkit also grants non-ops the permissions whose
         * default is true.
         */
        @Override public boolean hasPermission(final String permission) { return ops.contains(name); }

        @Override
        public boolean hasPotionEffect(final PotionEffectType type) {
            return type == PotionEffectType.INVISIBILITY && invisible.contains(name);
        }
    }
}
