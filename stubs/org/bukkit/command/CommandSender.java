// Stand-in for the Bukkit API (org.bukkit.command.CommandSender): the members this project and the stand-in server call.
package org.bukkit.command;

/** Someone who can run commands and receive messages. */
public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
}
