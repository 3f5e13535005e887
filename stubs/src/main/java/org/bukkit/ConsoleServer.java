// Stand-in for a Minecraft server, not a real one: it loads one plug-in jar as a server does (plugin.yml,
// its main class, a data folder under the plugins folder, onEnable), then runs typed lines:
//   "Alice: some text"  Alice chats;             "Alice: /cmd args"  Alice types a command;
//   "op Alice"          Alice becomes operator;  any other line      a console command.
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager, CommandSender {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");
    private static final Pattern OP_LINE = Pattern.compile("op (\\w+)");

    private final PrintStream out;
    private final Map<String, Player> players = new HashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Map<?, ?> permissions;

    private ConsoleServer(PrintStream out) {
        this.out = out;
    }

    // java -jar bukkit-stub.jar <plug-in jar>: plug-in data under ./plugins, typed lines from standard input.
    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()});
        run(loader, new File("plugins"), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
    }

    // Runs the plug-in that the loader holds on the given lines and gives back what was printed.
    public static String run(ClassLoader loader, File pluginsFolder, String lines) throws Exception {
        return run(loader, pluginsFolder, new BufferedReader(new StringReader(lines)));
    }

    public static String run(ClassLoader loader, File pluginsFolder, BufferedReader in) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        run(loader, pluginsFolder, in, new PrintStream(printed, true, StandardCharsets.UTF_8));
        return printed.toString(StandardCharsets.UTF_8);
    }

    public static void run(ClassLoader loader, File pluginsFolder, BufferedReader in, PrintStream out) throws Exception {
        ConsoleServer server = new ConsoleServer(out);
        Map<?, ?> description;
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(yml);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            server.commands.put((String) command, new PluginCommand((String) command));
        }
        server.permissions = (Map<?, ?>) description.get("permissions");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, new File(pluginsFolder, name), server.commands, new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + getName() + "] " + record.getMessage());
            }
        });
        plugin.onEnable();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.handle(line.trim());
        }
    }

    private void handle(String line) throws ReflectiveOperationException {
        Matcher playerLine = PLAYER_LINE.matcher(line);
        Matcher opLine = OP_LINE.matcher(line);
        if (playerLine.matches()) {
            Player player = players.computeIfAbsent(playerLine.group(1).toLowerCase(), key -> new ConsolePlayer(playerLine.group(1)));
            String text = playerLine.group(2);
            if (text.startsWith("/")) {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
                callEvent(event);
                if (!dispatch(player, event.getMessage().substring(1))) {
                    out.println(player.getName() + " issued server command: " + event.getMessage());
                }
            } else {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
                callEvent(event);
                out.println("<" + player.getName() + "> " + event.getMessage());
            }
        } else if (opLine.matches()) {
            operators.add(opLine.group(1).toLowerCase());
            out.println("Made " + opLine.group(1) + " a server operator");
        } else if (!line.isEmpty() && !dispatch(this, line)) {
            out.println("Unknown command: " + line);
        }
    }

    // Runs a command of plugin.yml with its executor; false when the plug-in has no such command.
    private boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            return false;
        }
        // The boolean that onCommand returns is ignored here; Bukkit sends the command's usage
        // from plugin.yml when it is false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    private void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /**
     * The plugin argument is ignored here, whereas Bukkit refuses to register listeners for a
     * plug-in that is not enabled.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    /**
     * Finds only a player who has already typed a line, by exact name in any case; Bukkit's
     * getPlayer also accepts the start of an online player's name.
     */
    @Override
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    private class ConsolePlayer implements Player {
        private final String name;
        private final UUID uniqueId;

        ConsolePlayer(String name) {
            this.name = name;
            this.uniqueId = UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        // An operator has every permission; any other player those that plugin.yml gives "default: true".
        @Override
        public boolean hasPermission(String permission) {
            // Bukkit instead withholds from operators a permission whose default is false or not
            // op.
            return operators.contains(name.toLowerCase())
                    || permissions.get(permission) instanceof Map<?, ?> granted && Boolean.TRUE.equals(granted.get("default"));
        }
    }
}
