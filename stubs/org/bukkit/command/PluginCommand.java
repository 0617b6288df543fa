// Stand-in.
package org.bukkit.command;

public final class PluginCommand extends Command {
    /**
     * Null until set, where Bukkit's executor starts as, and falls back to, the owning plugin.
     */
    private CommandExecutor executor;

    public void setExecutor(final CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
}
