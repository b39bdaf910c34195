// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): the members this project, bStats and the stand-in server call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

/** A loaded plug-in. */
public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    Server getServer();
    File getDataFolder();
    boolean isEnabled();
}
