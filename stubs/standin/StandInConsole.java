// Stand-in Minecraft server: the console as a command sender (org.bukkit.command.ConsoleCommandSender).
package standin;

import org.bukkit.command.ConsoleCommandSender;

/** Holds every permission; what it is sent is printed as "[to console] …". */
final class StandInConsole implements ConsoleCommandSender {
    public void sendMessage(String message) { Out.to("console", message); }
    public String getName() { return "CONSOLE"; }
    /**
     * True even where Bukkit's console lacks a permission defaulting to false or not-op.
     */
    public boolean hasPermission(String name) { return true; }
    public boolean isOp() { return true; }
}
