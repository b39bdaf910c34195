/*
 * Writes a config.yml into a temporary folder, builds a plugin on that folder and a LagLimiter
 * from it, then feeds the limiter Bukkit events whose locations lie in a World answered through a
 * reflection proxy. The world's getNearbyEntities returns the test's entities list, so the item
 * count the limiter sees is whatever a test has added. Chunks are 16 blocks wide, so x/z 1, 2, 3
 * and 15 fall in chunk (0, 0) while x 40 is in chunk (2, 0). Explosion and hopper counts are per
 * chunk and second, so these tests expect their calls to run well within one second.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LagLimiterTest {
    /**
     * JUnit gives each test a new empty folder.
     */
    @TempDir
    Path dataFolder;
    private JavaPlugin plugin;
    /**
     * The world hands back this same list, so items added after setUp are seen by the limiter.
     */
    private final List<Entity> entities = new ArrayList<>();
    private World world;
    private LagLimiter limiter;

    /** An interface instance answering the named methods with the given values. */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // Each call is answered by method name: equals and hashCode by identity, every other name
        // from the map, and null for names not in it.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> switch (method.getName()) {
                    // Identity equality with a matching identity hash keeps the instance usable as
                    // a map key or in comparisons.
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> answers.get(method.getName());
                }));
    }

    private Item item(double x, double z) {
        // Height is the same for every item, so only x and z decide the chunk.
        return stub(Item.class, Map.of("getLocation", new Location(world, x, 64, z)));
    }

    private boolean hopperMoveCancelled(double x, double z) {
        Inventory hopper = stub(Inventory.class, Map.of("getLocation", new Location(world, x, 64, z)));
        // The hopper is the source inventory; the item and destination are null and the last
        // argument marks the move as started by the source.
        InventoryMoveItemEvent event = new InventoryMoveItemEvent(hopper, null, null, true);
        limiter.onHopperMove(event);
        return event.isCancelled();
    }

    private boolean explodeCancelled(double x, double z) {
        // An explosion with no entity, no blocks and a yield of 1.0, placed only by its location.
        EntityExplodeEvent event = new EntityExplodeEvent(null, new Location(world, x, 64, z), List.of(), 1.0f);
        limiter.onEntityExplode(event);
        return event.isCancelled();
    }


    @BeforeEach
    void setUp() throws Exception {
        // Written before the plugin is built so its config loads these values; keys left out, such
        // as the entity limiter and hopper throttling switches, take the limiter's defaults.
        Files.writeString(dataFolder.resolve("config.yml"), String.join("\n",
                "anti-lag:",
                "  max-items-per-chunk: 2",
                "  max-entities-per-chunk: 30",
                "  max-explosions-per-chunk: 2",
                "  max-redstone-updates: 40",
                "  auto-chunk-clear: false",
                ""));
        // An empty anonymous subclass, with the description and the temporary folder as its data
        // folder.
        plugin = new JavaPlugin() {};
        plugin.init(null, new PluginDescriptionFile("NovaAC", "test", "test.Main"), dataFolder.toFile());
        // A random UID per test gives every test its own world.
        world = stub(World.class, Map.of("getUID", UUID.randomUUID(), "getNearbyEntities", entities));
        // Built last, once the config file and world are in place.
        limiter = new LagLimiter(plugin);
    }

    @Test
    void limitsAreReadFromTheConfiguration() {
        assertEquals(2, limiter.getMaxItemsPerChunk());
        assertEquals(30, limiter.getMaxEntitiesPerChunk());
        assertEquals(2, limiter.getMaxExplosionsPerChunk());
        assertEquals(40, limiter.getMaxRedstoneUpdates());
        // The entity limiter switch is absent from the file, so its default of true is read.
        assertTrue(limiter.isEntityLimiter(), "a missing switch takes its default");
        assertFalse(limiter.isAutoChunkClear());

        limiter.setExplosionLimiter(false);
        // A second LagLimiter on the same plugin reads false, so the setter wrote the value back
        // to the plugin's config.
        assertFalse(new LagLimiter(plugin).isExplosionLimiter(), "a menu toggle is saved");
    }

    @Test
    void explosionsBeyondTheLimitPerChunkAndSecondAreCancelled() {
        assertFalse(explodeCancelled(1, 1));
        // (1, 1) and (15, 15) are both in chunk (0, 0): the first two of its allowed 2.
        assertFalse(explodeCancelled(15, 15));
        assertTrue(explodeCancelled(2, 2), "third explosion in the chunk within the second");
        // x 40 is chunk (2, 0), whose count starts at zero.
        assertFalse(explodeCancelled(40, 2), "another chunk has its own count");

        limiter.setExplosionLimiter(false);
        // With the explosion limiter off, even a fourth explosion in chunk (0, 0) goes through.
        assertFalse(explodeCancelled(3, 3));
    }

    @Test
    void itemSpawnsBeyondTheLimitPerChunkAreCancelled() {
        entities.add(item(1, 1));
        // One item in chunk (0, 0) and one in chunk (2, 0).
        entities.add(item(40, 1));
        EntitySpawnEvent second = new EntitySpawnEvent(item(2, 2));
        // The new item lands in chunk (0, 0), which holds one listed item, under the limit of 2.
        limiter.onEntitySpawn(second);
        assertFalse(second.isCancelled(), "one item in the chunk, another in the next");

        // Chunk (0, 0) now lists two items, so the next spawn there reaches the limit.
        entities.add(item(3, 3));
        EntitySpawnEvent third = new EntitySpawnEvent(item(4, 4));
        limiter.onEntitySpawn(third);
        assertTrue(third.isCancelled());
    }

    @Test
    void hopperMovesBeyondTheItemLimitPerChunkAndSecondAreCancelledWhenThrottling() {
        assertFalse(hopperMoveCancelled(1, 1));
        assertFalse(hopperMoveCancelled(1, 1));
        // Three moves in one chunk within a second all pass while throttling is off.
        assertFalse(hopperMoveCancelled(1, 1), "throttling is off by default");

        limiter.setHopperThrottling(true);
        assertFalse(hopperMoveCancelled(1, 1));
        // The moves made before throttling are not counted, since two more still pass here.
        assertFalse(hopperMoveCancelled(2, 2));
        // The third move in chunk (0, 0) goes over the item limit of 2 and is cancelled.
        assertTrue(hopperMoveCancelled(3, 3), "third move in the chunk within the second");
        assertFalse(hopperMoveCancelled(40, 2), "another chunk has its own count");
    }
}
