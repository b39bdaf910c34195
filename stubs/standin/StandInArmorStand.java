// Stand-in Minecraft server: an armour stand (org.bukkit.entity.ArmorStand) with its equipment (org.bukkit.inventory.EntityEquipment).
package standin;

import java.util.ArrayList;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** A stand that holds armour; destroyed when its health runs out. */
final class StandInArmorStand extends StandInLiving implements ArmorStand {
    private final ItemStack[] armour = new ItemStack[4];
    private volatile boolean arms, basePlate = true, visible = true;
    private final EntityEquipment equipment = new EntityEquipment() {
        public void setArmorContents(ItemStack[] items) {
            for (int i = 0; i < 4; i++) armour[i] = i < items.length && items[i] != null ? items[i].clone() : null;
        }

        public void setHelmet(ItemStack helmet) { armour[3] = helmet == null ? null : helmet.clone(); }
    };

    StandInArmorStand(StandInServer server, Location location) {
        super(server, EntityType.ARMOR_STAND, location);
    }

    public EntityEquipment getEquipment() { return equipment; }
    /**
     * The flag is only stored and nothing here reads it; on a real server it changes how the stand
     * looks.
     */
    public void setArms(boolean arms) { this.arms = arms; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public void setVisible(boolean visible) { this.visible = visible; }

    void die() {
        server.pluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>()));
        remove();
    }
}
