// Stand-in for Bukkit's PluginCommand: a command of plugin.yml and the executor that runs it.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        // This is null until set, unlike Bukkit, which falls back to the owning plug-in.
        return executor;
    }
}
