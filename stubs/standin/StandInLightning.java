// Stand-in Minecraft server: a lightning strike that only shows (org.bukkit.entity.LightningStrike).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

/** The bolt of an effect strike: it never joins the world's entities. */
final class StandInLightning extends StandInEntity implements LightningStrike {
    StandInLightning(Location location) {
        super(EntityType.LIGHTNING_BOLT, location);
        // Dead at once, while a real bolt stays for a few ticks.
        dead = true;
    }
}
