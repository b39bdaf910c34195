// Stand-in Minecraft server: the flat world (org.bukkit.World) with changeable blocks and spawned entities.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Stone below y=63, grass at y=63, air above; blocks set later override that. */
final class StandInWorld implements World {
    private record Pos(int x, int y, int z) {}

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Pos, Material> changed = new ConcurrentHashMap<>();
    private final Map<Pos, Integer> charges = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    /**
     * Centre and size are fixed, whereas Bukkit's border can be moved and resized.
     */
    private final WorldBorder border = new WorldBorder() {
        public Location getCenter() { return new Location(StandInWorld.this, 0, 0, 0); }
        public double getSize() { return 5.9999968E7; }
    };

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    Location spawn() { return new Location(this, 0.5, 64, 0.5); }

    Material typeAt(int x, int y, int z) {
        // No look-up while nothing was set: a chunk snapshot reads hundreds of thousands of blocks in one
        // tick, and each look-up makes a key whose garbage brings on collector pauses.
        Material m = changed.isEmpty() ? null : changed.get(new Pos(x, y, z));
        if (m != null) return m;
        return y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** A new block at the position starts without the charges of the one before. */
    void setTypeAt(int x, int y, int z, Material type) {
        changed.put(new Pos(x, y, z), type);
        charges.remove(new Pos(x, y, z));
    }

    /** Charges of a respawn anchor (0-4). */
    int chargesAt(Block b) { return charges.getOrDefault(new Pos(b.getX(), b.getY(), b.getZ()), 0); }

    void setChargesAt(Block b, int n) { charges.put(new Pos(b.getX(), b.getY(), b.getZ()), n); }

    /** True when a solid block lies right under a corner of a player's feet at l. */
    boolean groundUnder(Location l) {
        for (double dx : new double[] {-0.299, 0.299}) {
            for (double dz : new double[] {-0.299, 0.299}) {
                if (typeAt((int) Math.floor(l.getX() + dx), (int) Math.floor(l.getY() - 0.001), (int) Math.floor(l.getZ() + dz)).isSolid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every entity in this world: online players first, then spawned ones. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        return all;
    }

    Entity entityById(int id) {
        for (Entity e : getEntities()) if (e.getEntityId() == id) return e;
        return null;
    }

    void addEntity(StandInEntity e) { entities.add(e); }

    void removeEntity(StandInEntity e) { entities.remove(e); }

    public String getName() { return name; }

    public UUID getUID() { return uid; }

    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    /** The flat world has every block at hand: every chunk counts as loaded. */
    public boolean isChunkLoaded(int x, int z) { return true; }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        BoundingBox box = new BoundingBox(location.getX() - x, location.getY() - y, location.getZ() - z,
                location.getX() + x, location.getY() + y, location.getZ() + z);
        List<Entity> near = new ArrayList<>();
        for (Entity e : getEntities()) if (e.getBoundingBox().overlaps(box)) near.add(e);
        return near;
    }

    public WorldBorder getWorldBorder() { return border; }

    /** Players within hearing range (16 blocks, more when loud) are sent the sound. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        double range = 16 * Math.max(1f, volume);
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(location) <= range * range) p.playSound(location, sound, volume, pitch);
        }
    }

    /** Walks the ray block by block (voxel traversal) and answers where it enters the first block that stops it. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector d = direction.clone().normalize();
        double[] o = {start.getX(), start.getY(), start.getZ()}, dir = {d.getX(), d.getY(), d.getZ()};
        int[] b = new int[3], step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            b[a] = (int) Math.floor(o[a]);
            step[a] = (int) Math.signum(dir[a]);
            tDelta[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[a]);
            tMax[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : (dir[a] > 0 ? b[a] + 1 - o[a] : o[a] - b[a]) * tDelta[a];
        }
        BlockFace[][] faces = {{BlockFace.EAST, BlockFace.WEST}, {BlockFace.UP, BlockFace.DOWN}, {BlockFace.SOUTH, BlockFace.NORTH}};
        BlockFace face = BlockFace.SELF;
        double t = 0;
        while (t <= maxDistance) {
            Material type = typeAt(b[0], b[1], b[2]);
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            // Every block counts as a full cube here, whereas Bukkit tests the block's collision
            // shape. Any water or lava stops the ray unless the mode is NEVER, whereas Bukkit's
            // SOURCE_ONLY stops only at source blocks.
            if (fluid ? fluidCollisionMode != FluidCollisionMode.NEVER : type.isSolid() || (!ignorePassableBlocks && !type.isAir())) {
                return new RayTraceResult(new Vector(o[0] + dir[0] * t, o[1] + dir[1] * t, o[2] + dir[2] * t), getBlockAt(b[0], b[1], b[2]), face);
            }
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[a];
            tMax[a] += tDelta[a];
            b[a] += step[a];
            face = faces[a][step[a] > 0 ? 1 : 0];
        }
        return null;
    }

    /** Spawns an armour stand, a vehicle or an end crystal unless an {@link EntitySpawnEvent} listener cancels it (then it is dead at once). */
    public Entity spawnEntity(Location location, EntityType type) {
        // Only these types spawn here and any other throws, whereas Bukkit spawns any spawnable
        // entity type.
        StandInEntity e = switch (type) {
            case ARMOR_STAND -> new StandInArmorStand(server, location);
            case OAK_BOAT, MINECART, HORSE -> StandInVehicle.of(type, location);
            case END_CRYSTAL -> new StandInEntity(type, location) {};
            default -> throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        };
        entities.add(e);
        EntitySpawnEvent event = new EntitySpawnEvent(e);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) e.remove();
        return e;
    }

    /** A strike that only shows: nearby players see it; it is gone at once. */
    public LightningStrike strikeLightningEffect(Location location) {
        StandInLightning bolt = new StandInLightning(location);
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(location) <= 512 * 512) {
                Out.to(p.getName(), "lightning at " + StandInServer.xyz(location));
            }
        }
        return bolt;
    }
}
