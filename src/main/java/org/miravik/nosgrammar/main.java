/*
 * A Bukkit plugin that rewrites player chat and the trailing text of whitelisted commands. Every
 * message first goes through a word-substitution pass from spellings.txt. A per-player sentence
 * pass then capitalizes each sentence and adds a missing final period. On enable it registers
 * itself as listener and as executor for five commands, creates its collections, and loads
 * messages.yml, spellings.txt and commands.yml, copying bundled defaults when a file is absent.
 * Per-player on/off state is kept in memory by UUID and defaults to on; the command handler reads,
 * flips or forces that state and can reload all three files.
 */
package org.miravik.nosgrammar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as plugin, event listener and command executor, so the chat handlers and
 * onCommand share the collections below directly.
 */
public final class main extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Sentence-pass flag per player UUID, created empty on each enable; a missing entry counts as
     * enabled and is stored as true on the first isGrammarEnabled call.
     */
    private Map<UUID, Boolean> grammarEnabledMap;
    /**
     * Typed form to replacement, filled from spellings.txt; a later line with the same key
     * overwrites the earlier one.
     */
    private Map<String, String> spellingsMap;
    /**
     * Top-level keys of messages.yml mapped to their text; onCommand reads all user-facing strings
     * from here.
     */
    private Map<String, String> messages;
    /**
     * Command names as listed in commands.yml; lookups use the lower-cased typed name, so only
     * lower-case entries can ever match.
     */
    private Set<String> whitelistedCommands;
    /**
     * Lower-cased command name to how many words after the name are kept as-is before the text to
     * correct; names not listed default to 1.
     */
    private Map<String, Integer> commandSubcommandCount;

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        // Each of these names has to be declared as a command for this plugin, because the result
        // of getCommand is used without a check.
        getCommand("grammartoggle").setExecutor(this);
        getCommand("grammarforce").setExecutor(this);
        getCommand("grammar").setExecutor(this);
        getCommand("grammarcheck").setExecutor(this);
        getCommand("grammarreload").setExecutor(this);
        // The collections must exist before the loaders below run, since each loader writes into
        // them.
        grammarEnabledMap = new HashMap<>();
        spellingsMap = new HashMap<>();
        messages = new HashMap<>();
        whitelistedCommands = new HashSet<>();
        commandSubcommandCount = new HashMap<>();

        loadMessages();
        loadSpellings();
        loadWhitelistedCommands();
        // This rereads commands.yml and refills the whitelist a second time, then adds the
        // command-structures counts.
        loadCommandSubcommandConfig();
    }

    /**
     * Only top-level keys are copied (getKeys(false)), so nested sections are not read as
     * messages; put overwrites keys already present from an earlier load.
     */
    private void loadMessages() {
        File file = new File(getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // The bundled default is copied only when no file exists, so edits made on disk are
            // never overwritten.
            saveResource("messages.yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (String key : config.getKeys(false)) {
            messages.put(key, config.getString(key));
        }
        Messages.loadMessages(config);
    }

    /**
     * Two line forms are read: a quoted key such as "gonna": going to keeps the key's case, while
     * a plain key such as u: you is lower-cased; blank lines and lines starting with # are
     * skipped.
     */
    private void loadSpellings() {
        File file = new File(getDataFolder(), "spellings.txt");
        if (!file.exists()) {
            saveResource("spellings.txt", false);
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // A quoted line is never also parsed as a plain line because of the continue;
                    // quoteEnd > 1 rejects an empty key such as "":x.
                    if (line.startsWith("\"") && line.contains("\":")) {
                        int quoteEnd = line.indexOf("\":");
                        if (quoteEnd > 1) {
                            String incorrect = line.substring(1, quoteEnd);
                            String correct = line.substring(quoteEnd + 2).trim();
                            spellingsMap.put(incorrect, correct);
                        }
                        continue;
                    }
                    // A limit of 2 keeps later colons in the replacement, so a:b:c maps a to b:c;
                    // a line with no colon is ignored.
                    String[] parts = line.split(":", 2);
                    if (parts.length == 2) {
                        String incorrect = parts[0].trim().toLowerCase();
                        String correct = parts[1].trim();
                        spellingsMap.put(incorrect, correct);
                    }
                }
            }
        } catch (IOException e) {
            // Entries read before the failure stay in the map.
            getLogger().severe("Failed to load spellings: " + e.getMessage());
        }
    }

    private void loadWhitelistedCommands() {
        File file = new File(getDataFolder(), "commands.yml");
        if (!file.exists()) {
            saveResource("commands.yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The list replaces the whole set rather than adding to it, so entries removed from the
        // file disappear.
        List<String> commands = config.getStringList("whitelisted-commands");
        if (commands != null) {
            whitelistedCommands.clear();
            whitelistedCommands.addAll(commands);
            getLogger().info("Loaded whitelisted commands: " + String.join(", ", commands));
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String originalMessage = event.getMessage();
        
        // A chat line starting with / is left to the command handler below.
        if (originalMessage.startsWith("/")) return;

        String correctedMessage = correctSpelling(originalMessage);
        if (isGrammarEnabled(player)) {
            correctedMessage = correctGrammar(correctedMessage);
        }

        event.setMessage(ChatColor.translateAlternateColorCodes('&', correctedMessage));
    }

    /**
     * Drops the leading slash and returns the first space-separated word in lower case, so /MSG
     * bob hi gives msg and a bare / gives an empty string.
     */
    private String extractCommandName(String message) {
        String[] parts = message.substring(1).split(" ");
        return parts[0].toLowerCase();
    }

    /**
     * Same file as loadWhitelistedCommands; it refills the whitelist without logging and then
     * reads the command-structures section.
     */
    private void loadCommandSubcommandConfig() {
        File file = new File(getDataFolder(), "commands.yml");
        if (!file.exists()) {
            saveResource("commands.yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<String> commands = config.getStringList("whitelisted-commands");
        if (commands != null) {
            whitelistedCommands.clear();
            whitelistedCommands.addAll(commands);
        }

        if (config.contains("command-structures")) {
            for (String commandName : config.getConfigurationSection("command-structures").getKeys(false)) {
                // A value that is not a number falls back to 1; for example msg: 1 treats /msg
                // <player> <text> as having one fixed word before the text.
                int subcommandCount = config.getInt("command-structures." + commandName, 1);
                commandSubcommandCount.put(commandName.toLowerCase(), subcommandCount);
            }
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String originalMessage = event.getMessage();
        String commandName = extractCommandName(originalMessage);

        if (isWhitelistedCommand(commandName)) {
            int subcommandCount = commandSubcommandCount.getOrDefault(commandName.toLowerCase(), 1);
            // A limit of count + 2 leaves all remaining text, spaces included, in the last
            // element.
            String[] parts = originalMessage.substring(1).split(" ", subcommandCount + 2);

            // Too few words, such as /msg alone, leaves the command untouched.
            if (parts.length >= subcommandCount + 1) {
                StringBuilder commandPrefix = new StringBuilder(parts[0]);
                for (int i = 1; i <= subcommandCount; i++) {
                    if (i < parts.length) {
                        commandPrefix.append(" ").append(parts[i]);
                    }
                }

                String messageContent = "";
                if (parts.length > subcommandCount + 1) {
                    messageContent = parts[subcommandCount + 1];
                }

                // With nothing after the fixed words, as in /msg bob, the event message is not
                // changed.
                if (!messageContent.isEmpty()) {
                    String correctedMessage = correctSpelling(messageContent);
                    if (isGrammarEnabled(player)) {
                        correctedMessage = correctGrammar(correctedMessage);
                    }
                    // The prefix keeps the words as typed, including their original case, because
                    // only the lookup key was lower-cased.
                    String correctedCommand = "/" + commandPrefix + " " + correctedMessage;
                    event.setMessage(correctedCommand);
                }
            }
        }
    }

    private boolean isWhitelistedCommand(String commandName) {
        return whitelistedCommands.contains(commandName);
    }

    private boolean isGrammarEnabled(Player player) {
        // computeIfAbsent writes true for a player not yet seen, so even a status query stores the
        // default.
        return grammarEnabledMap.computeIfAbsent(player.getUniqueId(), uuid -> true);
    }

    private void setGrammarEnabled(Player player, boolean enabled) {
        grammarEnabledMap.put(player.getUniqueId(), enabled);
    }

    private String stripColorCodes(String input) {
        // Translating first means both &a and §a style codes are removed, so &aHi becomes Hi.
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', input));
    }

    /**
     * Walks the corrected text and the original together, copying each two-character color code
     * found in the original before the next output character. Example: original &aHelo &cu
     * corrected to Hello you yields &aHello &cyou, since each space in the output jumps the
     * original's position past its next space and so lines words back up.
     */
    private String reapplyColorCodes(String input, String original) {
        StringBuilder result = new StringBuilder();
        int colorIndex = 0;

        for (int i = 0; i < input.length(); i++) {
            // A pair counts as a color code when stripping it leaves nothing.
            while (colorIndex < original.length() && stripColorCodes(original.substring(colorIndex, Math.min(colorIndex + 2, original.length()))).isEmpty()) {
                result.append(original.charAt(colorIndex));
                colorIndex++;
                if (colorIndex < original.length()) {
                    result.append(original.charAt(colorIndex));
                    colorIndex++;
                }
            }

            if (i < input.length()) {
                result.append(input.charAt(i));
                // A corrected word may be longer or shorter than the typed one: keep in step word by word.
                if (input.charAt(i) == ' ') {
                    int space = original.indexOf(' ', colorIndex);
                    colorIndex = space < 0 ? original.length() : space + 1;
                } else if (colorIndex < original.length() && original.charAt(colorIndex) != ' ') {
                    colorIndex++;
                }
            }
        }

        return result.toString();
    }

    private String correctGrammar(String input) {
        // Splits after ., ! or ? followed by whitespace, so hi there. how are you becomes two
        // sentences that are rejoined as Hi there. How are you.
        String[] sentences = input.split("(?<=[.!?])\\s+");
        StringBuilder correctedText = new StringBuilder();

        for (String sentence : sentences) {
            sentence = sentence.trim();
            if (!sentence.isEmpty()) {
                int firstCharIndex = 0;
                // Leading pairs starting with & are skipped so the first visible letter is
                // capitalized: &ahi becomes &aHi.
                while (firstCharIndex < sentence.length() && sentence.charAt(firstCharIndex) == '&') {
                    firstCharIndex += 2;
                }
                if (firstCharIndex < sentence.length()) {
                    char firstChar = Character.toUpperCase(sentence.charAt(firstCharIndex));
                    sentence = sentence.substring(0, firstCharIndex) + firstChar + sentence.substring(firstCharIndex + 1);
                }

                // A sentence with no closing punctuation gets a period; pieces are joined with
                // single spaces and the final trailing space is trimmed.
                if (!sentence.endsWith("?") && !sentence.endsWith("!") && !sentence.endsWith(".")) {
                    correctedText.append(sentence).append(". ");
                } else {
                    correctedText.append(sentence).append(" ");
                }
            }
        }

        return correctedText.toString().trim();
    }

    private String correctSpelling(String input) {
        // Matching is done on text with colors removed, and the colors are put back afterwards
        // from the original input.
        String strippedInput = stripColorCodes(input);

        // HashMap order is unspecified, so when entries overlap, such as one key inside another's
        // replacement, the result can depend on which runs first.
        for (Map.Entry<String, String> entry : spellingsMap.entrySet()) {
            String incorrect = entry.getKey();
            String correct = entry.getValue();

            // A key written in double quotes in the message is replaced together with its quotes.
            strippedInput = strippedInput.replace("\"" + incorrect + "\"", correct);
            // Whole-word match ignoring case, so U and u both become the configured value; the
            // value is a replaceAll replacement string, so $ and \ in it are interpreted.
            strippedInput = strippedInput.replaceAll("(?i)\\b" + Pattern.quote(incorrect) + "\\b", correct);
        }

        return reapplyColorCodes(strippedInput, input);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("grammartoggle")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                if (player.hasPermission("miravik.grammartoggle")) {
                    // The message key comes from the state before the flip, so a player who had
                    // grammar on receives the disabled message.
                    boolean grammarEnabled = isGrammarEnabled(player);
                    setGrammarEnabled(player, !grammarEnabled);
                    // Send the appropriate message based on the grammar toggle status
                    String messageKey = grammarEnabled ? "togglegrammar_disabled" : "togglegrammar_enabled";
                    String message = messages.get(messageKey);
                    if (message != null) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                    } else {
                        player.sendMessage(ChatColor.RED + "Grammar toggle message was not found. Contact an Administrator.");
                    }
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("no_permission")));
                }
                return true;
            }  else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("authorized_player")));
                // Non-player senders are refused with the authorized_player message.
                return false;
            }
        } else if (command.getName().equalsIgnoreCase("grammarforce")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                if (player.hasPermission("miravik.grammarforce")) {
                    // Expects <player> <true|false>; any other argument count sends the usage
                    // message.
                    if (args.length == 2) {
                        // Only online players are found; otherwise player_not_found is sent.
                        Player targetPlayer = getServer().getPlayer(args[0]);
                        if (targetPlayer != null) {
                            boolean enableGrammar;
                            try {
                                // Only true or false in any case is accepted, because parseBoolean
                                // would silently turn any other word into false.
                                if (!args[1].equalsIgnoreCase("true") && !args[1].equalsIgnoreCase("false")) {
                                    throw new IllegalArgumentException(args[1]);
                                }
                                enableGrammar = Boolean.parseBoolean(args[1]);
                            } catch (Exception e) {
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("grammarforce_torf")));
                                return false;
                            }
                            setGrammarEnabled(targetPlayer, enableGrammar);
                            String status = enableGrammar ? "enabled" : "disabled";
                            // Format the message with the player name
                            String message = String.format(messages.get("grammarcheck_status_informed"), targetPlayer.getName());
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{player}", targetPlayer.getName())));
                            // The target is told the new state through grammarcheck_status with
                            // their own name and the status word filled in.
                            targetPlayer.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("grammarcheck_status").replace("{player}", targetPlayer.getName()).replace("{status}", status)));
                        } else {
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("player_not_found")));
                        }
                    } else {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("usage_forcegrammar")));
                    }
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("no_permission")));
                }
                return true;
            }  else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("authorized_player")));
                return false;
            }
        } else if (command.getName().equalsIgnoreCase("grammar")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                // Shows the sender's own state using the same texts as the toggle.
                if (player.hasPermission("miravik.grammarstatus")) {
                    boolean grammarEnabled = isGrammarEnabled(player);
                    String messageKey = grammarEnabled ? "togglegrammar_enabled" : "togglegrammar_disabled";
                    String message = messages.get(messageKey);
                    if (message != null) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                    } else {
                        player.sendMessage(ChatColor.RED + "Grammar toggle message was not found.");
                    }
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("no_permission")));
                }
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
                return false;
            }
        } else if (command.getName().equalsIgnoreCase("grammarcheck")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                if (player.hasPermission("miravik.grammarcheck")) {
                    // With exactly one argument the named player's state is reported; with none or
                    // several, the sender's own state is shown instead.
                    if (args.length == 1) {
                        Player targetPlayer = getServer().getPlayer(args[0]);
                        if (targetPlayer != null) {
                            String grammarStatusMessage = messages.get("grammarcheck_status");
                            if (grammarStatusMessage != null) {
                                boolean isGrammarEnabled = isGrammarEnabled(targetPlayer);
                                String status = isGrammarEnabled ? "enabled" : "disabled";
                                String formattedMessage = grammarStatusMessage
                                    .replace("{player}", targetPlayer.getName())
                                    .replace("{status}", status);
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', formattedMessage));
                            } else {
                                sender.sendMessage(ChatColor.RED + "Grammar check status message was not found.");
                            }
                        } else {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("player_not_found")));
                        }
                    } else {
                        boolean grammarEnabled = isGrammarEnabled(player);
                        String messageKey = grammarEnabled ? "togglegrammar_enabled" : "togglegrammar_disabled";
                        String message = messages.get(messageKey);
                        if (message != null) {
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                        } else {
                            player.sendMessage(ChatColor.RED + "Grammar check status message was not found.");
                        }
                    }
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.get("no_permission")));
                }
            } else {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            }
            // Unlike the other commands, this one returns true for every branch, console senders
            // included.
            return true;
        } else if (command.getName().equalsIgnoreCase("grammarreload")) {
            // The permission is checked on any sender, so the console can reload as well.
            if (sender.hasPermission("miravik.reload")) {
                loadSpellings();
                loadMessages();
                loadWhitelistedCommands();
                loadCommandSubcommandConfig();
                // Read after loadMessages so the freshly loaded text is used.
                String reloadSuccessMessage = messages.get("reload_success");
                if (reloadSuccessMessage == null) {
                    sender.sendMessage(ChatColor.RED + "The reload_success message was not found!");
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', reloadSuccessMessage));
                }
                return true;
            } else {
                String noPermissionMessage = messages.get("no_permission");
                if (noPermissionMessage == null) {
                    sender.sendMessage(ChatColor.RED + "No permission message was not found!");
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', noPermissionMessage));
                }
                return false;
            }
        }
        // Reached only for command names this handler does not recognize.
        return false;
    }    
}
