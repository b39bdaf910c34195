package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public abstract class Check implements Listener {
    
    public abstract String getCheckName();
    public abstract String getCategory();
    
    public abstract void handleCheck(Player player, PlayerData data, Object event);
}
