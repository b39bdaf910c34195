// Stand-in Minecraft server: the console verbs (join, move, attack, cmd, show, …) that act as players and the console would.
package standin;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * One line, one action, run on the main thread. Each player action first sends the client packet a real client
 * sends ({@link ClientPackets}); a cancelled packet stops the action. Then the server raises the Bukkit event a
 * real server raises and applies the action unless the event was cancelled.
 */
final class Console {
    /** A line that cannot run: printed as "[server] …". */
    private static final class Problem extends RuntimeException {
        Problem(String message) { super(message); }
    }

    private final StandInServer server;
    /** The chest that "open NAME chest" opens: one for the whole server, so what is taken stays taken. */
    private StandInInventory chest;

    Console(StandInServer server) { this.server = server; }

    void execute(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        Out.line("> " + line);
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w, line);
                case "quit" -> server.disconnect(player(w, "quit NAME"));
                case "move" -> move(w);
                case "sneak" -> sneak(player(w, "sneak NAME on|off"), onOff(w, 2, "sneak NAME on|off"));
                case "sprint" -> sprint(player(w, "sprint NAME on|off"), onOff(w, 2, "sprint NAME on|off"));
                case "glide" -> glide(player(w, "glide NAME on|off"), onOff(w, 2, "glide NAME on|off"));
                case "food" -> food(player(w, "food NAME LEVEL"), integer(arg(w, 2, "food NAME LEVEL")));
                case "input" -> input(w);
                case "swing" -> swing(player(w, "swing NAME"), true);
                case "attack" -> attack(player(w, "attack NAME TARGET"), arg(w, 2, "attack NAME TARGET"));
                case "break" -> breakBlock(player(w, "break NAME X Y Z"), intArgs(w, 2, 3, "break NAME X Y Z"));
                case "place" -> {
                    String usage = "place NAME X Y Z MATERIAL [against X Y Z]";
                    if (w.length > 6 && !w[6].equalsIgnoreCase("against")) throw new Problem("usage: " + usage);
                    place(player(w, usage), intArgs(w, 2, 3, usage), material(arg(w, 5, usage)), w.length > 6 ? intArgs(w, 7, 3, usage) : null);
                }
                case "use" -> use(player(w, "use NAME"));
                case "drop" -> drop(player(w, "drop NAME"));
                case "eat" -> eat(player(w, "eat NAME [TICKS]"), w.length > 2 ? integer(w[2]) : -1);
                case "interact" -> interact(player(w, "interact NAME X Y Z"), intArgs(w, 2, 3, "interact NAME X Y Z"), false);
                case "bed" -> interact(player(w, "bed NAME X Y Z"), intArgs(w, 2, 3, "bed NAME X Y Z"), true);
                case "wake" -> wake(player(w, "wake NAME"));
                case "open" -> open(player(w, "open NAME chest|enderchest|inventory"),
                        arg(w, 2, "open NAME chest|enderchest|inventory").toLowerCase(Locale.ROOT));
                case "mount" -> mount(player(w, "mount NAME boat|minecart|horse"),
                        arg(w, 2, "mount NAME boat|minecart|horse").toLowerCase(Locale.ROOT));
                case "dismount" -> dismount(player(w, "dismount NAME"));
                case "give" -> {
                    String usage = "give NAME MATERIAL [AMOUNT [EFFECT TICKS [AMPLIFIER]]]";
                    give(player(w, usage), material(arg(w, 2, usage)), w.length > 3 ? integer(w[3]) : 1,
                            w.length > 4 ? potionEffect(w, 4, usage) : null);
                }
                case "hold" -> hold(player(w, "hold NAME SLOT"), integer(arg(w, 2, "hold NAME SLOT")));
                case "click" -> click(player(w, "click NAME SLOT [right|shift]"), integer(arg(w, 2, "click NAME SLOT [right|shift]")),
                        w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left");
                case "close" -> close(player(w, "close NAME"));
                case "cmd" -> command(arg(w, 1, "cmd NAME|console COMMAND LINE"), rest(line, 2, "cmd NAME|console COMMAND LINE"));
                case "chat" -> server.chat(player(w, "chat NAME TEXT"), rest(line, 2, "chat NAME TEXT"), true);
                case "setblock" -> {
                    int[] xyz = intArgs(w, 1, 3, "setblock X Y Z MATERIAL");
                    server.world().setTypeAt(xyz[0], xyz[1], xyz[2], material(arg(w, 4, "setblock X Y Z MATERIAL")));
                }
                case "hopper" -> hopper(intArgs(w, 1, 3, "hopper X Y Z COUNT"), integer(arg(w, 4, "hopper X Y Z COUNT")));
                case "wait" -> {
                    if (w.length < 2 || !w[1].matches("\\d+")) throw new Problem("usage: wait TICKS");
                    server.waitReached();
                }
                case "show" -> show(player(w, "show NAME"));
                case "message" -> server.messenger().deliver(player(w, "message NAME CHANNEL TEXT"),
                        arg(w, 2, "message NAME CHANNEL TEXT"), rest(line, 3, "message NAME CHANNEL TEXT").getBytes(StandardCharsets.UTF_8));
                case "effect" -> effect(player(w, "effect NAME TYPE TICKS [AMPLIFIER]"), w);
                case "perm" -> {
                    StandInPlayer p = player(w, "perm NAME PERMISSION on|off");
                    if (onOff(w, 3, "perm NAME PERMISSION on|off")) p.permissions().add(w[2]);
                    else p.permissions().remove(w[2]);
                }
                case "tab" -> tab(arg(w, 1, "tab NAME|console COMMAND LINE"), rest(raw.stripLeading(), 2, "tab NAME|console COMMAND LINE"));
                case "stop" -> server.stop();
                default -> throw new Problem("unknown verb: " + w[0]);
            }
        } catch (Problem p) {
            Out.server(p.getMessage());
        } catch (Throwable t) {
            StandInServer.LOG.log(Level.SEVERE, "Console line failed: " + line, t);
        }
    }

    // --- arguments ---

    private static String arg(String[] w, int i, String usage) {
        if (w.length <= i) throw new Problem("usage: " + usage);
        return w[i];
    }

    /** The text after the first n words, spaces kept. */
    private static String rest(String line, int n, String usage) {
        String[] parts = line.split("\\s+", n + 1);
        if (parts.length <= n || parts[n].isEmpty()) throw new Problem("usage: " + usage);
        return parts[n];
    }

    private StandInPlayer player(String[] w, String usage) {
        String name = arg(w, 1, usage);
        StandInPlayer p = server.getPlayerExact(name);
        if (p == null) throw new Problem("no online player " + name);
        return p;
    }

    private static boolean onOff(String[] w, int i, String usage) {
        String v = arg(w, i, usage).toLowerCase(Locale.ROOT);
        if (!v.equals("on") && !v.equals("off")) throw new Problem("usage: " + usage);
        return v.equals("on");
    }

    private static int integer(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Problem("not a whole number: " + s);
        }
    }

    private static int[] intArgs(String[] w, int from, int count, String usage) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) v[i] = integer(arg(w, from + i, usage));
        return v;
    }

    /** A number, or "~" / "~N" relative to the current value. */
    private static double coord(String s, double current) {
        try {
            return s.startsWith("~") ? current + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0) : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Problem("not a number: " + s);
        }
    }

    private static boolean isCoord(String s) { return s.matches("~?-?[0-9.]*"); }

    private static Material material(String name) {
        Material m = Material.getMaterial(name.toUpperCase(Locale.ROOT));
        if (m == null) throw new Problem("unknown material " + name);
        return m;
    }

    private static ItemStack heldOrNull(StandInPlayer p) {
        ItemStack held = p.getInventory().getItemInMainHand();
        return held.getType().isAir() ? null : held;
    }

    /** A string as the protocol writes it: its UTF-8 length as a VarInt, then the bytes. */
    private static byte[] protocolString(String s) {
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = text.length;
        for (; (n & ~0x7F) != 0; n >>>= 7) out.write((n & 0x7F) | 0x80);
        out.write(n);
        out.writeBytes(text);
        return out.toByteArray();
    }

    /** The player joins; with a brand their client sends it on minecraft:brand while connecting, before the join event, as a real client does. */
    private void join(String[] w, String line) {
        String usage = "join NAME [op] [brand BRAND]";
        String name = arg(w, 1, usage);
        boolean op = w.length > 2 && w[2].equalsIgnoreCase("op");
        int b = op ? 3 : 2;
        if (w.length > b && !w[b].equalsIgnoreCase("brand")) throw new Problem("usage: " + usage);
        String brand = w.length > b ? rest(line, b + 1, usage) : null;
        server.join(name, op, brand == null ? null : protocolString(brand));
    }

    // --- movement ---

    /** Flying packet, then PlayerMoveEvent: cancelled, the player is set back; a changed "to" is a teleport there. */
    private void move(String[] w) {
        String usage = "move NAME X Y Z [YAW PITCH] [ground|air]";
        StandInPlayer p = player(w, usage);
        Location from = p.getLocation();
        double x = coord(arg(w, 2, usage), from.getX()), y = coord(arg(w, 3, usage), from.getY()), z = coord(arg(w, 4, usage), from.getZ());
        float yaw = from.getYaw(), pitch = from.getPitch();
        boolean rotation = w.length > 6 && isCoord(w[5]) && isCoord(w[6]);
        int next = 5;
        if (rotation) {
            yaw = (float) coord(w[5], yaw);
            pitch = (float) coord(w[6], pitch);
            next = 7;
        }
        Location to = new Location(server.world(), x, y, z, yaw, pitch);
        boolean onGround = server.world().groundUnder(to);
        if (w.length > next) {
            if (!w[next].equalsIgnoreCase("ground") && !w[next].equalsIgnoreCase("air")) throw new Problem("usage: " + usage);
            onGround = w[next].equalsIgnoreCase("ground");
        }
        if (p.getVehicle() instanceof StandInVehicle v) {
            rideMove(p, v, to, onGround);
            return;
        }
        if (!ClientPackets.flying(p, true, rotation, x, y, z, yaw, pitch, onGround)) return;
        float fell = p.getFallDistance();
        p.moveTo(to, onGround);
        // Any change raises PlayerMoveEvent here; CraftBukkit raises it only after a move of over
        // 1/16 block or a turn of over 10 degrees.
        if (from.equals(to)) return;
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to.clone());
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) {
            p.setback(from, server.world().groundUnder(from));
        } else if (!to.equals(event.getTo())) {
            p.teleport(event.getTo(), TeleportCause.PLUGIN);
        } else if (onGround && fell > 3 && !p.isFlying()
                && (p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE)) {
            // Only the fall distance counts here; a real server also lowers fall damage for Jump
            // Boost, Feather Falling and the landing block (water, slime, hay).
            damage(p, null, new EntityDamageEvent(p, DamageCause.FALL, Math.ceil(fell - 3)));
        }
    }

    /**
     * A rider's move: the client sends its rotation (a rider sends no position of its own), then the vehicle goes
     * there (level, facing the rider's way) with its rider, and VehicleMoveEvent follows, as a real server raises it
     * for a ridden vehicle; only then does the vehicle's velocity become the step taken.
     */
    private void rideMove(StandInPlayer p, StandInVehicle v, Location to, boolean onGround) {
        Location at = p.getLocation();
        // Only this rotation packet is sent; a real client steering a boat or horse also sends a
        // vehicle-move packet with the vehicle's position.
        if (!ClientPackets.flying(p, false, true, at.getX(), at.getY(), at.getZ(), to.getYaw(), to.getPitch(), false)) return;
        at.setYaw(to.getYaw());
        at.setPitch(to.getPitch());
        p.moveTo(at, false);
        Location from = v.getLocation();
        to.setPitch(0);
        v.moveTo(to, onGround);
        if (!from.equals(to)) server.pluginManager().callEvent(new VehicleMoveEvent(v, from, v.getLocation()));
        v.setVelocity(to.toVector().subtract(from.toVector()));
    }

    /** Spawns the vehicle at the player (EntitySpawnEvent), then the player's right click on it (interact packet) seats them. */
    private void mount(StandInPlayer p, String kind) {
        EntityType type = switch (kind) {
            case "boat" -> EntityType.OAK_BOAT;
            case "minecart" -> EntityType.MINECART;
            case "horse" -> EntityType.HORSE;
            default -> throw new Problem("usage: mount NAME boat|minecart|horse");
        };
        if (p.isInsideVehicle()) throw new Problem(p.getName() + " already rides " + p.getVehicle().getType());
        Entity v = server.world().spawnEntity(p.getLocation(), type);
        if (v.isDead() || !ClientPackets.interactEntity(p, v.getEntityId(), false)) return;
        p.ride((StandInEntity) v);
        Out.server(p.getName() + " rides " + type + " " + v.getEntityId());
    }

    /** The rider gets off where the vehicle is (the client is sent the position); the vehicle stays. */
    private void dismount(StandInPlayer p) {
        if (!(p.getVehicle() instanceof StandInEntity v)) throw new Problem(p.getName() + " rides nothing");
        p.ride(null);
        Location at = v.getLocation();
        at.setYaw(p.getLocation().getYaw());
        at.setPitch(p.getLocation().getPitch());
        p.setback(at, server.world().groundUnder(at));
    }

    private void sneak(StandInPlayer p, boolean on) {
        if (!ClientPackets.entityAction(p, on ? "START_SNEAKING" : "STOP_SNEAKING")) return;
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(p, on);
        server.pluginManager().callEvent(event);
        if (!event.isCancelled()) p.setSneaking(on);
    }

    /** A real client does not start sprinting with food 6 or less; the line sends it anyway, as a hacked client does. */
    private void sprint(StandInPlayer p, boolean on) {
        if (on && p.getFoodLevel() <= 6 && !p.getAllowFlight()) {
            Out.server(p.getName() + " has food " + p.getFoodLevel() + ": a real client would not sprint; sent as a hacked client sends it");
        }
        if (!ClientPackets.entityAction(p, on ? "START_SPRINTING" : "STOP_SPRINTING")) return;
        PlayerToggleSprintEvent event = new PlayerToggleSprintEvent(p, on);
        server.pluginManager().callEvent(event);
        if (!event.isCancelled()) p.setSprinting(on);
    }

    /** Sets the food level (the client is sent it); a client sprinting at 6 or less stops, as a real one does. */
    private void food(StandInPlayer p, int level) {
        p.setFoodLevel(level);
        p.receive("food: " + p.getFoodLevel());
        if (p.isSprinting() && p.getFoodLevel() <= 6 && !p.getAllowFlight()) sprint(p, false);
    }

    /** The movement keys the client holds from now on: when they change, PlayerInputEvent, then the server keeps them. */
    private void input(String[] w) {
        String usage = "input NAME [forward] [backward] [left] [right] [jump] [sneak] [sprint]";
        StandInPlayer p = player(w, usage);
        Set<String> held = new HashSet<>();
        for (int i = 2; i < w.length; i++) held.add(w[i].toLowerCase(Locale.ROOT));
        if (!Set.of("forward", "backward", "left", "right", "jump", "sneak", "sprint").containsAll(held)) throw new Problem("usage: " + usage);
        StandInPlayer.Keys keys = new StandInPlayer.Keys(Set.copyOf(held));
        if (keys.equals(p.getCurrentInput())) return;
        server.pluginManager().callEvent(new PlayerInputEvent(p, keys));
        p.setInput(keys);
    }

    /**
     * The client's start-fall-flying action (a jump in the air): the server starts gliding when the player is in the
     * air, out of water, not flying or riding, with an elytra worn, else it stops gliding; sent while gliding, it stops
     * it (so does landing).
     */
    private void glide(StandInPlayer p, boolean on) {
        if (on == p.isGliding()) throw new Problem(p.getName() + (on ? " glides already" : " does not glide"));
        if (!ClientPackets.entityAction(p, "START_FLYING_WITH_ELYTRA")) return;
        ItemStack chest = p.getInventory().getChestplate();
        // A real server also refuses the start under Levitation or with a broken elytra, and
        // raises EntityToggleGlideEvent; neither happens here.
        p.setGliding(on && !p.isOnGround() && !p.isInWater() && !p.isFlying() && !p.isInsideVehicle()
                && chest != null && chest.getType() == Material.ELYTRA);
        if (on && !p.isGliding()) Out.server(p.getName() + " cannot glide: needs to be in the air with an ELYTRA worn");
    }

    // --- combat and blocks ---

    /**
     * An arm swing: the animation packet; with clickAir, when the player looks at no block in reach, a left click on
     * air; then PlayerAnimationEvent.
     */
    private void swing(StandInPlayer p, boolean clickAir) {
        if (!ClientPackets.animation(p)) return;
        Location eye = p.getEyeLocation();
        if (clickAir && server.world().rayTraceBlocks(eye, eye.getDirection(), p.getGameMode() == GameMode.CREATIVE ? 5 : 4.5,
                org.bukkit.FluidCollisionMode.NEVER, false) == null) {
            server.pluginManager().callEvent(new PlayerInteractEvent(p, Action.LEFT_CLICK_AIR, heldOrNull(p), null, BlockFace.SELF, EquipmentSlot.HAND));
        }
        server.pluginManager().callEvent(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
    }

    /** Damage of a hit with the held item: 1 by hand, more with swords and axes by their tier. */
    private static double attackDamage(Material item) {
        String n = item.name();
        int tier = n.startsWith("NETHERITE") ? 4 : n.startsWith("DIAMOND") ? 3 : n.startsWith("IRON") ? 2 : n.startsWith("STONE") ? 1 : 0;
        // A real hit also depends on attack cooldown, criticals, enchantments and Strength, and
        // tools other than swords and axes, such as a trident or pickaxe, deal more than 1.
        if (n.endsWith("_SWORD")) return 4 + tier;
        if (n.endsWith("_AXE")) return tier == 0 ? 7 : tier == 4 ? 10 : 9;
        return 1;
    }

    /** TARGET is an online player's name or an entity id; the client swings its arm with the attack, the swing first. */
    private void attack(StandInPlayer p, String target) {
        Entity victim = target.matches("\\d+") ? server.world().entityById(Integer.parseInt(target)) : server.getPlayerExact(target);
        if (victim == null) throw new Problem("no entity " + target);
        swing(p, false);
        // No reach check here; a real server ignores an attack on an entity about 6 blocks or more
        // away.
        if (!ClientPackets.interactEntity(p, victim.getEntityId(), true)) return;
        if (victim instanceof StandInPlayer v && (v.getGameMode() == GameMode.CREATIVE || v.getGameMode() == GameMode.SPECTATOR)) return;
        if (victim.getType() == EntityType.END_CRYSTAL) {
            breakCrystal(p, (StandInEntity) victim);
            return;
        }
        if (!(victim instanceof StandInLiving living)) return;
        damage(living, p, new EntityDamageByEntityEvent(p, victim, DamageCause.ENTITY_ATTACK,
                attackDamage(p.getInventory().getItemInMainHand().getType())));
    }

    /**
     * A hit breaks an end crystal: the damage event (cancelled, it stays), then it is gone and explodes
     * (EntityExplodeEvent; the stand-in's explosions break no blocks and hurt no one).
     */
    private void breakCrystal(StandInPlayer p, StandInEntity crystal) {
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(p, crystal, DamageCause.ENTITY_ATTACK,
                attackDamage(p.getInventory().getItemInMainHand().getType()));
        server.pluginManager().callEvent(hit);
        if (hit.isCancelled()) return;
        crystal.remove();
        Location at = crystal.getLocation();
        EntityExplodeEvent blast = new EntityExplodeEvent(crystal, at, new ArrayList<>(), 1f / 6);
        server.pluginManager().callEvent(blast);
        if (!blast.isCancelled()) showExplosion(at);
    }

    /** Players within 64 blocks see the explosion. */
    private void showExplosion(Location at) {
        for (Player near : server.world().getPlayers()) {
            if (near.getLocation().distanceSquared(at) <= 64 * 64) Out.to(near.getName(), "explosion at " + StandInServer.xyz(at));
        }
    }

    /** Raises the damage event; unless cancelled, health drops and a player is told. */
    private void damage(StandInLiving victim, Player by, EntityDamageEvent event) {
        // Armour, Resistance and the hurt cooldown after a hit do not lower the damage here, as
        // they do on a real server.
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return;
        double amount = event.getFinalDamage();
        if (victim instanceof StandInPlayer v) {
            v.receive(String.format(Locale.ROOT, "damaged %s: %.1f (health %.1f/%.1f)", by == null ? "by " + event.getCause()
                    : "by " + by.getName(), amount, Math.max(0, v.getHealth() - amount), v.getMaxHealth()));
        }
        victim.damage(amount);
    }

    /** The face of the block that looks toward the player's eyes. */
    private static BlockFace faceToward(Player p, Block b) {
        Location eye = p.getEyeLocation();
        double dx = eye.getX() - (b.getX() + 0.5), dy = eye.getY() - (b.getY() + 0.5), dz = eye.getZ() - (b.getZ() + 0.5);
        if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) return dy > 0 ? BlockFace.UP : BlockFace.DOWN;
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** Digging start (a left click on the block), digging finish, then BlockBreakEvent; cancelled, the block stays. */
    private void breakBlock(StandInPlayer p, int[] xyz) {
        Block block = server.world().getBlockAt(xyz[0], xyz[1], xyz[2]);
        if (block.getType().isAir()) throw new Problem("nothing to break at " + xyz[0] + " " + xyz[1] + " " + xyz[2]);
        if (!ClientPackets.digging(p, "START_DIGGING", xyz[0], xyz[1], xyz[2])) return;
        PlayerInteractEvent click = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, heldOrNull(p), block, faceToward(p, block), EquipmentSlot.HAND);
        server.pluginManager().callEvent(click);
        if (click.isCancelled()) return;
        if (p.getGameMode() != GameMode.CREATIVE && !ClientPackets.digging(p, "FINISHED_DIGGING", xyz[0], xyz[1], xyz[2])) return;
        // No BlockDamageEvent is raised on the start and no items drop; a real server raises the
        // one when digging starts and drops the block's items in survival.
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        server.pluginManager().callEvent(event);
        if (!event.isCancelled()) block.setType(Material.AIR, true);
    }

    /**
     * Placement against a solid neighbour, or against the clicked neighbour given (any block, as a hacked client may
     * send): a right click on it, then the block is set and BlockPlaceEvent raised; cancelled, the replaced state
     * comes back. A clicked block that is air or a liquid is replaced itself, as on a real server (the event's clicked
     * block is then the placed one). The held stack is used (and used up) when it is that material.
     */
    private void place(StandInPlayer p, int[] xyz, Material type, int[] clicked) {
        if (!type.isBlock()) throw new Problem(type + " is not a block");
        Block target = server.world().getBlockAt(xyz[0], xyz[1], xyz[2]);
        if (!target.getType().isAir() && target.getType() != Material.WATER && target.getType() != Material.LAVA) {
            throw new Problem("occupied: " + target.getType());
        }
        Block against = null;
        BlockFace face = null;
        for (BlockFace f : new BlockFace[] {BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP}) {
            Block b = server.world().getBlockAt(xyz[0] + f.getModX(), xyz[1] + f.getModY(), xyz[2] + f.getModZ());
            if (clicked == null ? b.getType().isSolid() : b.getX() == clicked[0] && b.getY() == clicked[1] && b.getZ() == clicked[2]) {
                against = b;
                face = BlockFace.valueOf(opposite(f));
                break;
            }
        }
        if (against == null) throw new Problem((clicked == null ? "nothing to place against at " : "the clicked block is not next to ")
                + xyz[0] + " " + xyz[1] + " " + xyz[2]);
        if (!ClientPackets.blockPlacement(p, against.getX(), against.getY(), against.getZ())) return;
        ItemStack held = p.getInventory().getItemInMainHand();
        boolean fromHand = held.getType() == type;
        ItemStack item = fromHand ? held : new ItemStack(type);
        PlayerInteractEvent click = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, against, face, EquipmentSlot.HAND);
        server.pluginManager().callEvent(click);
        if (click.isCancelled()) return;
        if (against.getType().isAir() || against.getType() == Material.WATER || against.getType() == Material.LAVA) {
            target = against;
            Out.server("the clicked " + against.getType() + " is replaced: the block goes there, "
                    + against.getX() + " " + against.getY() + " " + against.getZ());
        }
        BlockState replaced = target.getState();
        // A real server also checks that the block can stand there and that no entity is in the
        // way; here any block goes in.
        target.setType(type, true);
        BlockPlaceEvent event = new BlockPlaceEvent(target, replaced, against, item, p, true, EquipmentSlot.HAND);
        server.pluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            replaced.update(true, false);
        } else if (fromHand && p.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            p.getInventory().setItem(p.getInventory().getHeldItemSlot(), held);
        }
    }

    private static String opposite(BlockFace f) {
        return switch (f) {
            case DOWN -> "UP";
            case UP -> "DOWN";
            case NORTH -> "SOUTH";
            case SOUTH -> "NORTH";
            case EAST -> "WEST";
            case WEST -> "EAST";
            default -> "SELF";
        };
    }

    /** Item use on air: a right click with what the player holds. */
    private void use(StandInPlayer p) {
        if (!ClientPackets.useItem(p)) return;
        server.pluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, heldOrNull(p), null, BlockFace.SELF, EquipmentSlot.HAND));
    }

    /**
     * The drop key: one held item leaves the hand (digging packet DROP_ITEM) and lies where the player stands, to be
     * picked up 40 ticks later; then PlayerDropItemEvent: cancelled, it is gone from the ground and back in the hand.
     */
    private void drop(StandInPlayer p) {
        ItemStack held = heldOrNull(p);
        if (held == null) throw new Problem(p.getName() + " holds nothing to drop");
        if (!ClientPackets.digging(p, "DROP_ITEM", 0, 0, 0)) return;
        int slot = p.getInventory().getHeldItemSlot();
        p.getInventory().setItem(slot, withAmount(held, held.getAmount() - 1));
        StandInItem item = new StandInItem(p.getLocation(), withAmount(held, 1), server.tick() + 40);
        p.world().addEntity(item);
        PlayerDropItemEvent event = new PlayerDropItemEvent(p, item);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            p.getInventory().setItem(slot, held);
        }
    }

    /** Ticks it takes to eat or drink an item (0: it is neither food nor drink). */
    private static int useTicks(Material m) {
        if (m == Material.DRIED_KELP) return 16;
        if (m == Material.HONEY_BOTTLE) return 40;
        return m.isEdible() || m == Material.POTION || m == Material.MILK_BUCKET ? 32 : 0;
    }

    /**
     * Starts eating or drinking the held item (a right click: item-use packet, PlayerInteractEvent); the use is over
     * TICKS ticks later (below 0: the item's own use time), unless the player switched slots or left by then.
     */
    private void eat(StandInPlayer p, int ticks) {
        ItemStack held = heldOrNull(p);
        // A real client starts no ordinary food while the food bar is full at 20; here any edible
        // item starts.
        if (held == null || useTicks(held.getType()) == 0) throw new Problem(p.getName() + " holds nothing to eat or drink");
        if (!ClientPackets.useItem(p)) return;
        PlayerInteractEvent click = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held, null, BlockFace.SELF, EquipmentSlot.HAND);
        server.pluginManager().callEvent(click);
        if (click.isCancelled()) return;
        int slot = p.getInventory().getHeldItemSlot();
        Material type = held.getType();
        p.startUsing(ticks < 0 ? useTicks(type) : ticks, () -> consume(p, slot, type));
    }

    /**
     * The use is over: PlayerItemConsumeEvent; unless cancelled, food fills the hunger bar, milk ends the effects, a
     * potion gives its effects, and one item is used up (not in creative), leaving its bowl, bottle or bucket.
     */
    private void consume(StandInPlayer p, int slot, Material type) {
        PlayerInventory inv = p.getInventory();
        ItemStack item = inv.getItem(slot);
        if (!p.isOnline() || inv.getHeldItemSlot() != slot || item == null || item.getType() != type) return;
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(p, item.clone(), EquipmentSlot.HAND);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // Only these three add food here; on a real server every food does (bread 5, cooked beef
        // 8), and gives saturation as well.
        p.setFoodLevel(p.getFoodLevel() + switch (type) {
            case DRIED_KELP -> 1;
            case HONEY_BOTTLE, MUSHROOM_STEW -> 6;
            default -> 0;
        });
        if (type == Material.MILK_BUCKET) p.clearEffects(EntityPotionEffectEvent.Cause.MILK);
        // Only custom effects apply here; a real potion also gives the effects of its base type.
        if (item.getItemMeta() instanceof PotionMeta potion) {
            for (PotionEffect e : potion.getCustomEffects()) p.addPotionEffect(e, EntityPotionEffectEvent.Cause.POTION_DRINK);
        }
        if (p.getGameMode() == GameMode.CREATIVE) return;
        Material left = switch (type) {
            case MUSHROOM_STEW -> Material.BOWL;
            case POTION, HONEY_BOTTLE -> Material.GLASS_BOTTLE;
            case MILK_BUCKET -> Material.BUCKET;
            default -> null;
        };
        ItemStack rest = withAmount(item, item.getAmount() - 1);
        inv.setItem(slot, rest != null || left == null ? rest : new ItemStack(left));
        // With a full inventory the bowl, bottle or bucket is lost here; a real server drops it at
        // the player.
        if (rest != null && left != null) inv.addItem(new ItemStack(left));
    }

    /**
     * A right click on a block with the held item: the client's block-placement packet, PlayerInteractEvent, then the
     * block's own use (not when the player sneaks with an item): a bed is slept in, a respawn anchor charged or set off;
     * else the held item's: an end crystal is placed. With bedOnly the block must be a bed.
     */
    private void interact(StandInPlayer p, int[] xyz, boolean bedOnly) {
        Block block = server.world().getBlockAt(xyz[0], xyz[1], xyz[2]);
        boolean bed = block.getType().name().endsWith("_BED");
        if (block.getType().isAir() || bedOnly && !bed) {
            throw new Problem("no " + (bedOnly ? "bed" : "block") + " at " + xyz[0] + " " + xyz[1] + " " + xyz[2]);
        }
        if (!ClientPackets.blockPlacement(p, xyz[0], xyz[1], xyz[2])) return;
        ItemStack held = heldOrNull(p);
        PlayerInteractEvent click = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held, block, faceToward(p, block), EquipmentSlot.HAND);
        server.pluginManager().callEvent(click);
        if (click.isCancelled()) return;
        boolean useBlock = !p.isSneaking() || held == null;
        if (useBlock && bed) sleep(p, block);
        else if (useBlock && block.getType() == Material.RESPAWN_ANCHOR) anchor(p, block, held);
        else if (held != null && held.getType() == Material.END_CRYSTAL) placeCrystal(p, block, held);
    }

    /** An end crystal goes on obsidian or bedrock with air above and no entity in its place (EntitySpawnEvent); one is used up. */
    private void placeCrystal(StandInPlayer p, Block base, ItemStack held) {
        Location at = base.getLocation().add(0.5, 1, 0.5);
        if (base.getType() != Material.OBSIDIAN && base.getType() != Material.BEDROCK || !at.getBlock().getType().isAir()
                || !server.world().getNearbyEntities(at.clone().add(0, 1, 0), 0.5, 1, 0.5).isEmpty()) return;
        Entity crystal = server.world().spawnEntity(at, EntityType.END_CRYSTAL);
        if (crystal.isDead()) return;
        Out.server("END_CRYSTAL " + crystal.getEntityId() + " at " + StandInServer.xyz(at));
        if (p.getGameMode() != GameMode.CREATIVE) {
            p.getInventory().setItem(p.getInventory().getHeldItemSlot(), withAmount(held, held.getAmount() - 1));
        }
    }

    /** A bed in reach (3 blocks across, 2 up or down): PlayerBedEnterEvent, then the player lies in it until woken. */
    private void sleep(StandInPlayer p, Block bed) {
        if (p.bed() != null) return;
        Location l = p.getLocation();
        // Only the distance is checked; a real server also refuses in daytime or with monsters
        // near, and a bed outside the Overworld explodes.
        if (Math.abs(l.getX() - bed.getX() - 0.5) > 3 || Math.abs(l.getY() - bed.getY()) > 2 || Math.abs(l.getZ() - bed.getZ() - 0.5) > 3) {
            p.receive("action bar: You may not rest now; the bed is too far away");
            return;
        }
        PlayerBedEnterEvent event = new PlayerBedEnterEvent(p, bed);
        server.pluginManager().callEvent(event);
        if (!event.isCancelled()) p.sleep(bed);
    }

    /** PlayerBedLeaveEvent; unless cancelled, the player gets up onto the bed. */
    private void wake(StandInPlayer p) {
        Block bed = p.bed();
        if (bed == null) throw new Problem(p.getName() + " is not in bed");
        PlayerBedLeaveEvent event = new PlayerBedLeaveEvent(p, bed, true);
        server.pluginManager().callEvent(event);
        if (!event.isCancelled()) p.wake();
    }

    /** Glowstone charges the anchor (up to 4, using one up); otherwise a charged anchor is set off: outside the Nether it explodes. */
    private void anchor(StandInPlayer p, Block anchor, ItemStack held) {
        int charges = server.world().chargesAt(anchor);
        if (held != null && held.getType() == Material.GLOWSTONE && charges < 4) {
            server.world().setChargesAt(anchor, charges + 1);
            if (p.getGameMode() != GameMode.CREATIVE) {
                p.getInventory().setItem(p.getInventory().getHeldItemSlot(), withAmount(held, held.getAmount() - 1));
            }
        } else if (charges > 0) {
            anchor.setType(Material.AIR, true);
            showExplosion(anchor.getLocation().add(0.5, 0.5, 0.5));
        }
    }

    // --- items and windows ---

    /** Puts the items into the inventory; a potion with the effect given carries it. */
    private void give(StandInPlayer p, Material type, int amount, PotionEffect effect) {
        if (type.isAir() || amount < 1) throw new Problem("nothing to give");
        ItemStack stack = new ItemStack(type, amount);
        if (effect != null) {
            if (!(stack.getItemMeta() instanceof PotionMeta meta)) throw new Problem(type + " carries no effects");
            meta.addCustomEffect(effect, true);
            stack.setItemMeta(meta);
        }
        int left = 0;
        for (ItemStack rest : p.getInventory().addItem(stack).values()) left += rest.getAmount();
        if (left > 0) Out.server(p.getName() + "'s inventory is full: " + left + " " + type + " left over");
    }

    private void hold(StandInPlayer p, int slot) {
        if (slot < 0 || slot > 8) throw new Problem("hotbar slots are 0-8");
        if (!ClientPackets.heldItemChange(p, slot)) return;
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot);
        server.pluginManager().callEvent(event);
        if (!event.isCancelled()) p.getInventory().setHeldItemSlot(slot);
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    private static InventoryType.SlotType slotType(StandInView v, int raw) {
        int top = v.getTopInventory().getSize();
        if (v.getType() == InventoryType.CRAFTING) {
            if (raw >= 5 && raw <= 8) return InventoryType.SlotType.ARMOR;
            if (raw >= 36 && raw <= 44) return InventoryType.SlotType.QUICKBAR;
            return InventoryType.SlotType.CONTAINER;
        }
        return raw >= top + 27 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    /**
     * A click on a raw slot of the open window (the player's own inventory when none is open): left picks up,
     * puts down, merges or swaps with the cursor; right picks up half or puts down one; shift moves the stack to the
     * other part of the window. InventoryClickEvent first: cancelled, nothing moves.
     */
    private void click(StandInPlayer p, int raw, String mode) {
        StandInView v = p.view();
        if (raw < 0 || raw >= v.rawSize()) throw new Problem("slot " + raw + " is not in the window (0-" + (v.rawSize() - 1) + ")");
        ClickType type = switch (mode) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new Problem("usage: click NAME SLOT [right|shift]");
        };
        if (!ClientPackets.clickWindow(p, raw)) return;
        ItemStack current = v.getItem(raw), cursor = StandInInventory.isEmpty(p.getItemOnCursor()) ? null : p.getItemOnCursor();
        InventoryAction action;
        if (type == ClickType.SHIFT_LEFT) action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (current == null && cursor == null) action = InventoryAction.NOTHING;
        else if (cursor == null) action = type == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        else if (current == null || current.isSimilar(cursor)) action = type == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        else action = InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = new InventoryClickEvent(v, slotType(v, raw), raw, type, action);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return;
        current = v.getItem(raw);
        cursor = StandInInventory.isEmpty(p.getItemOnCursor()) ? null : p.getItemOnCursor();
        if (type == ClickType.SHIFT_LEFT) {
            if (current != null) v.setItem(raw, withAmount(current, shiftMove(v, raw, current)));
        } else if (cursor == null) {
            if (current == null) return;
            int take = type == ClickType.LEFT ? current.getAmount() : (current.getAmount() + 1) / 2;
            p.setItemOnCursor(withAmount(current, take));
            v.setItem(raw, withAmount(current, current.getAmount() - take));
        } else if (current == null || current.isSimilar(cursor)) {
            int have = current == null ? 0 : current.getAmount();
            int put = Math.min(type == ClickType.LEFT ? cursor.getAmount() : 1, cursor.getMaxStackSize() - have);
            v.setItem(raw, withAmount(cursor, have + put));
            p.setItemOnCursor(withAmount(cursor, cursor.getAmount() - put));
        } else {
            v.setItem(raw, cursor);
            p.setItemOnCursor(current);
        }
    }

    /** Moves a shift-clicked stack into the other part of the window; answers how many stay behind. */
    private static int shiftMove(StandInView v, int raw, ItemStack stack) {
        Inventory own = v.getBottomInventory();
        int top = v.getTopInventory().getSize();
        if (v.getType() == InventoryType.CRAFTING) {
            // A real server puts shift-clicked armour into its free armour slot first; here it
            // only moves between hotbar and main inventory.
            return raw >= 9 && raw <= 35 ? insert(own, 0, 9, stack) : insert(own, 9, 36, stack);
        }
        return raw < top ? insert(own, 0, 36, stack) : insert(v.getTopInventory(), 0, top, stack);
    }

    /** Stacks onto similar stacks, then into empty slots, of slots [from, to); answers what did not fit. */
    private static int insert(Inventory inv, int from, int to, ItemStack stack) {
        int left = stack.getAmount(), max = stack.getMaxStackSize();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int s = from; s < to && left > 0; s++) {
                ItemStack there = inv.getItem(s);
                if (pass == 0 && there != null && there.isSimilar(stack) && there.getAmount() < max) {
                    int move = Math.min(left, max - there.getAmount());
                    inv.setItem(s, withAmount(there, there.getAmount() + move));
                    left -= move;
                } else if (pass == 1 && there == null) {
                    int move = Math.min(left, max);
                    inv.setItem(s, withAmount(stack, move));
                    left -= move;
                }
            }
        }
        return left;
    }

    /**
     * Opens a chest (with a few items) or the ender chest as the server does: InventoryOpenEvent first (cancelled, it
     * stays closed). The own inventory opens on the client alone; a real server is told nothing and raises no event,
     * so for it only an open container is closed first.
     */
    private void open(StandInPlayer p, String what) {
        switch (what) {
            case "chest" -> {
                if (chest == null) {
                    chest = new StandInInventory(null, 27, InventoryType.CHEST, "Chest");
                    chest.addItem(new ItemStack(Material.DIAMOND_SWORD), new ItemStack(Material.IRON_CHESTPLATE),
                            new ItemStack(Material.ENDER_PEARL, 16), new ItemStack(Material.OBSIDIAN, 64), new ItemStack(Material.TOTEM_OF_UNDYING));
                }
                p.openInventory(chest);
            }
            case "enderchest" -> p.openInventory(p.getEnderChest());
            case "inventory" -> {
                if (p.inContainer()) close(p);
                Out.server(p.getName() + "'s own inventory is open on the client; the server is not told");
            }
            default -> throw new Problem("usage: open NAME chest|enderchest|inventory");
        }
    }

    private void close(StandInPlayer p) {
        if (!ClientPackets.closeWindow(p)) return;
        p.closeInventory();
    }

    // --- commands ---

    private void command(String who, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (who.equalsIgnoreCase("console")) {
            server.dispatchCommand(server.getConsoleSender(), command);
        } else {
            server.playerCommand(player(new String[] {"cmd", who}, "cmd NAME|console COMMAND LINE"), "/" + command);
        }
    }

    /** Prints the completions the command offers for the line (a trailing space completes a new argument). */
    private void tab(String who, String line) {
        CommandSender sender = who.equalsIgnoreCase("console") ? server.getConsoleSender()
                : player(new String[] {"tab", who}, "tab NAME|console COMMAND LINE");
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        Command command = server.command(parts[0]);
        if (command == null) throw new Problem("no command " + parts[0]);
        List<String> options = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        Out.to(sender instanceof Player ? sender.getName() : "console", "tab: " + String.join(", ", options));
    }

    /** The server's own commands the project dispatches: kick, ban and pardon (operators and the console only). */
    boolean vanillaCommand(CommandSender sender, String label, String[] args) {
        if (!List.of("kick", "ban", "pardon").contains(label) || !sender.isOp()) return false;
        if (args.length < 1) {
            sender.sendMessage("Usage: /" + label + " <player>" + (label.equals("pardon") ? "" : " [reason]"));
            return true;
        }
        String name = args[0];
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
        StandInPlayer target = server.getPlayerExact(name);
        switch (label) {
            case "kick" -> {
                if (target == null) {
                    sender.sendMessage("No player was found");
                    return true;
                }
                String r = reason == null ? "Kicked by an operator" : reason;
                target.kickPlayer(r);
                sender.sendMessage("Kicked " + target.getName() + ": " + r);
            }
            case "ban" -> {
                String r = reason == null ? "Banned by an operator." : reason;
                server.banList().addBan(name, r, null, sender.getName());
                if (target != null) target.kickPlayer("You are banned from this server.\nReason: " + r);
                sender.sendMessage("Banned " + name + ": " + r);
            }
            default -> {
                if (!server.banList().isBanned(name)) {
                    sender.sendMessage("Nothing changed. The player isn't banned");
                } else {
                    server.banList().pardon(name);
                    sender.sendMessage("Unbanned " + name);
                }
            }
        }
        return true;
    }

    // --- state ---

    /** Gives a potion effect as the /effect command does (its event's cause is COMMAND). */
    private void effect(StandInPlayer p, String[] w) {
        p.addPotionEffect(potionEffect(w, 2, "effect NAME TYPE TICKS [AMPLIFIER]"), EntityPotionEffectEvent.Cause.COMMAND);
    }

    /** The effect TYPE TICKS [AMPLIFIER] written from w[from] on. */
    private static PotionEffect potionEffect(String[] w, int from, String usage) {
        String name = arg(w, from, usage);
        PotionEffectType type = null;
        for (Field f : PotionEffectType.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == PotionEffectType.class && f.getName().equalsIgnoreCase(name)) {
                try {
                    type = (PotionEffectType) f.get(null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (type == null) throw new Problem("unknown effect " + name);
        return new PotionEffect(type, integer(arg(w, from + 1, usage)), w.length > from + 2 ? integer(w[from + 2]) : 0);
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "";
        String effects = meta instanceof PotionMeta potion && !potion.getCustomEffects().isEmpty() ? " " + potion.getCustomEffects() : "";
        return item.getType() + " x" + item.getAmount() + name + effects;
    }

    /** Location, game mode, health, vehicle, effects, and the open window's title and items (the own inventory when none is open). */
    private void show(StandInPlayer p) {
        String tag = "[show " + p.getName() + "] ";
        Location l = p.getLocation();
        StringBuilder flags = new StringBuilder();
        if (p.isOp()) flags.append(", op");
        if (p.isSneaking()) flags.append(", sneaking");
        if (p.isSprinting()) flags.append(", sprinting");
        if (p.isFlying()) flags.append(", flying");
        if (p.isGliding()) flags.append(", gliding");
        if (p.bed() != null) flags.append(", in bed");
        if (p.isUsingItem()) flags.append(", using an item");
        Out.line(tag + String.format(Locale.ROOT, "at (%s) yaw %.1f pitch %.1f, %s, %s, health %.1f/%.1f, food %d, held slot %d%s",
                StandInServer.xyz(l), l.getYaw(), l.getPitch(), p.isOnGround() ? "on ground" : "in air", p.getGameMode(),
                p.getHealth(), p.getMaxHealth(), p.getFoodLevel(), p.getInventory().getHeldItemSlot(), flags));
        if (p.getVehicle() instanceof StandInEntity v) {
            org.bukkit.util.Vector vel = v.getVelocity();
            Out.line(tag + String.format(Locale.ROOT, "riding %s %d at (%s), velocity (%.3f, %.3f, %.3f), %s", v.getType(), v.getEntityId(),
                    StandInServer.xyz(v.getLocation()), vel.getX(), vel.getY(), vel.getZ(), v.isOnGround() ? "on ground" : "in air"));
        }
        for (PotionEffect e : p.getActivePotionEffects()) {
            Out.line(tag + "effect " + e.getType().getKey().getKey() + " " + (e.getAmplifier() + 1) + " for " + e.getDuration() + " ticks");
        }
        Inventory shown = p.inContainer() ? p.view().getTopInventory() : p.getInventory();
        Out.line(tag + (p.inContainer() ? "open inventory: " + p.view().getTitle() + " (" + shown.getSize() + " slots)"
                : "no open inventory; own inventory:"));
        for (int s = 0; s < shown.getSize(); s++) {
            ItemStack item = shown.getItem(s);
            if (item != null) Out.line(tag + "  slot " + s + ": " + describe(item));
        }
        ItemStack cursor = p.getItemOnCursor();
        if (!StandInInventory.isEmpty(cursor)) Out.line(tag + "  cursor: " + describe(cursor));
    }

    /** COUNT item moves out of the hopper at the block into a chest under it, all in this tick; prints how many went through. */
    private void hopper(int[] xyz, int count) {
        Block block = server.world().getBlockAt(xyz[0], xyz[1], xyz[2]);
        String at = xyz[0] + " " + xyz[1] + " " + xyz[2];
        if (block.getType() != Material.HOPPER) throw new Problem("no hopper at " + at);
        Inventory hopper = new StandInInventory(null, 5, InventoryType.HOPPER, "Hopper").at(block.getLocation());
        Inventory chest = new StandInInventory(null, 27, InventoryType.CHEST, "Chest");
        int moved = 0;
        for (int i = 0; i < count; i++) {
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(hopper, new ItemStack(Material.STONE), chest, true);
            server.pluginManager().callEvent(event);
            if (!event.isCancelled()) moved++;
        }
        Out.server("hopper at " + at + ": " + moved + " of " + count + " item moves went through");
    }
}
