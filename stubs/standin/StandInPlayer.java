// Stand-in Minecraft server: a player (org.bukkit.entity.Player and Player.Spigot) whose client is the console.
package standin;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Everything the player is sent is printed as "[to NAME] …"; their state persists between sessions of one run. */
final class StandInPlayer extends StandInLiving implements Player {
    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest = new StandInInventory(this, 27, InventoryType.ENDER_CHEST, "Ender Chest");
    private final StandInView craftingView = new StandInView(new StandInInventory(this, 5, InventoryType.CRAFTING, "Crafting"), this, "Crafting");
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile StandInView openView = craftingView;
    private volatile ItemStack cursor;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile int foodLevel = 20;
    private volatile boolean online, playedBefore, sneaking, sprinting, flying, allowFlight;
    private volatile float walkSpeed = 0.2f;
    private volatile Keys input = Keys.NONE;
    private volatile int playTicks;
    private volatile Block bed;
    private volatile Runnable useDone;
    private volatile long useEnd;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) { receive(text(components)); }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            receive(position == ChatMessageType.ACTION_BAR ? "action bar: " + text(components) : text(components));
        }
    };

    StandInPlayer(StandInServer server, String name, Location spawn) {
        super(server, EntityType.PLAYER, spawn);
        this.name = name;
        this.uuid = StandInOfflinePlayer.uuidOf(name);
    }

    /** Legacy text of the components, then the hover texts and click actions they carry. */
    static String text(BaseComponent... components) {
        StringBuilder out = new StringBuilder(BaseComponent.toLegacyText(components));
        Set<String> notes = new LinkedHashSet<>();
        for (BaseComponent c : components) notes(c, notes);
        for (String n : notes) out.append(" {").append(n).append('}');
        return out.toString();
    }

    private static void notes(BaseComponent c, Set<String> notes) {
        HoverEvent hover = c.getHoverEvent();
        if (hover != null) {
            StringBuilder h = new StringBuilder();
            for (Content content : hover.getContents()) {
                if (content instanceof Text t) {
                    Object v = t.getValue();
                    h.append(v instanceof BaseComponent[] parts ? BaseComponent.toLegacyText(parts) : String.valueOf(v));
                }
            }
            notes.add("hover: " + h.toString().replace("\n", " | "));
        }
        if (c.getClickEvent() != null) notes.add("click: " + c.getClickEvent().getAction() + " " + c.getClickEvent().getValue());
        if (c.getExtra() != null) for (BaseComponent extra : c.getExtra()) notes(extra, notes);
    }

    /** Prints what this player's client is sent, while they are online. */
    void receive(String text) {
        if (online) Out.to(name, text);
    }

    // --- session state kept by the server ---

    /** A new session: the client starts standing (not sneaking or sprinting) where the player last was. */
    void connect(boolean playedBefore) {
        this.playedBefore = playedBefore;
        online = true;
        sneaking = false;
        sprinting = false;
        input = Keys.NONE;
        onGround = world().groundUnder(location);
    }

    /** The player leaves: out of bed and off any vehicle (which stays), any item use stopped. */
    void disconnect() {
        online = false;
        bed = null;
        useDone = null;
        ride(null);
    }

    /**
     * Each tick: effects run out; gliding stops on the ground, in a vehicle, with levitation or without an elytra worn;
     * dropped items within reach (the box grown by 1, 0.5, 1) are picked up once their pickup tick has come.
     */
    void tickOnline(long tick) {
        playTicks++;
        tickEffects(tick);
        ItemStack chest = inventory.getChestplate();
        if (isGliding() && (onGround || isInsideVehicle() || hasPotionEffect(PotionEffectType.LEVITATION)
                || chest == null || chest.getType() != Material.ELYTRA)) setGliding(false);
        Runnable done = useDone;
        if (done != null && tick >= useEnd) {
            useDone = null;
            done.run();
        }
        for (Entity e : getNearbyEntities(1, 0.5, 1)) {
            if (e instanceof StandInItem item && tick >= item.pickupTick) pickUp(item);
        }
    }

    /** With room for some of it: EntityPickupItemEvent, then what fits goes into the inventory; the rest stays on the ground. */
    private void pickUp(StandInItem item) {
        ItemStack stack = item.getItemStack();
        int room = inventory.room(stack);
        if (room == 0) return;
        EntityPickupItemEvent event = new EntityPickupItemEvent(this, item, Math.max(0, stack.getAmount() - room));
        // Only EntityPickupItemEvent is raised, while Bukkit raises the older
        // PlayerPickupItemEvent before it.
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Map<Integer, ItemStack> rest = inventory.addItem(stack);
        if (rest.isEmpty()) item.remove();
        else item.setItemStack(rest.get(0));
    }

    /** Starts using the held item; {@code done} runs when its use time is over (at once for 0 ticks). */
    void startUsing(int ticks, Runnable done) {
        useDone = null;
        if (ticks == 0) {
            done.run();
            return;
        }
        useEnd = server.tick() + ticks;
        useDone = done;
    }

    boolean isUsingItem() { return useDone != null; }

    /** The bed the player lies in, or null. */
    Block bed() { return bed; }

    /** Lies down on the bed (the server puts them there and tells the client). */
    void sleep(Block b) {
        bed = b;
        location = new Location(b.getWorld(), b.getX() + 0.5, b.getY() + 0.6875, b.getZ() + 0.5, location.getYaw(), location.getPitch());
        fallDistance = 0;
        receive("in bed at " + StandInServer.xyz(location));
    }

    /** Gets up, standing on the bed. */
    void wake() {
        Block b = bed;
        bed = null;
        setback(new Location(b.getWorld(), b.getX() + 0.5, b.getY() + 0.5625, b.getZ() + 0.5, location.getYaw(), location.getPitch()), true);
    }

    /** Falling adds to the fall distance; a glide sinking slower than 0.5 a tick keeps it at 1 at most. */
    void moveTo(Location to, boolean onGround) {
        double dy = to.getY() - location.getY();
        location = to.clone();
        this.onGround = onGround;
        if (onGround || flying) fallDistance = 0;
        else if (dy < 0) fallDistance -= (float) dy;
        if (isGliding() && dy > -0.5) fallDistance = Math.min(fallDistance, 1);
    }

    /** Puts the player back where they were (a cancelled move): the client is sent the position. */
    void setback(Location to, boolean onGround) {
        location = to.clone();
        this.onGround = onGround;
        receive("teleport: " + StandInServer.xyz(to));
    }

    StandInView view() { return openView; }

    boolean inContainer() { return openView != craftingView; }

    Set<String> permissions() { return permissions; }

    void setFoodLevel(int food) { foodLevel = Math.max(0, Math.min(20, food)); }

    public void setSneaking(boolean sneak) { sneaking = sneak; }
    public void setSprinting(boolean sprint) { sprinting = sprint; }

    void setInput(Keys keys) { input = keys; }

    /** The movement keys a client holds, by name: forward, backward, left, right, jump, sneak, sprint. */
    record Keys(Set<String> held) implements Input {
        static final Keys NONE = new Keys(Set.of());

        public boolean isForward() { return held.contains("forward"); }
        public boolean isBackward() { return held.contains("backward"); }
        public boolean isLeft() { return held.contains("left"); }
        public boolean isRight() { return held.contains("right"); }
        public boolean isSneak() { return held.contains("sneak"); }
        public boolean isSprint() { return held.contains("sprint"); }
    }

    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        allowFlight = flight;
    }

    public void setOp(boolean value) { server.setOp(name, value); }

    // --- entity ---

    @Override
    public double getHeight() { return sneaking ? 1.5 : isSwimming() || isGliding() ? 0.6 : 1.8; }

    @Override
    public double getEyeHeight() { return sneaking ? 1.27 : isSwimming() || isGliding() ? 0.4 : 1.62; }

    @Override
    public boolean isDead() { return health <= 0; }

    @Override
    public void setVelocity(Vector velocity) {
        super.setVelocity(velocity);
        receive("velocity: " + String.format("(%.3f, %.3f, %.3f)", velocity.getX(), velocity.getY(), velocity.getZ()));
    }

    /** Raises a {@link PlayerTeleportEvent}; the player ends where it says (a cancelled one: nowhere new), off any vehicle. */
    @Override
    public boolean teleport(Location to, TeleportCause cause) {
        if (!online || isDead()) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.pluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        if (inContainer()) closeInventory();
        ride(null);
        location = event.getTo().clone();
        fallDistance = 0;
        receive("teleport: " + StandInServer.xyz(location));
        return true;
    }

    @Override
    public void remove() { throw new UnsupportedOperationException("Cannot remove player"); }

    /** Drops everything, then respawns at the world spawn with full health. */
    void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item);
        receive("You died!");
        ride(null);
        bed = null;
        useDone = null;
        // A plain EntityDeathEvent, not Bukkit's PlayerDeathEvent. Respawn follows at once with no
        // PlayerRespawnEvent, and the listed drops never reach the ground.
        server.pluginManager().callEvent(new EntityDeathEvent(this, drops));
        inventory.clear();
        health = getMaxHealth();
        foodLevel = 20;
        fallDistance = 0;
        location = world().spawn();
        receive("respawn: " + StandInServer.xyz(location));
    }

    public EntityEquipment getEquipment() { return inventory; }

    // --- human ---

    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public InventoryView getOpenInventory() { return openView; }

    /** Closes any open window first; an {@link InventoryOpenEvent} listener may keep it closed (then null). */
    public InventoryView openInventory(Inventory inventory) {
        StandInInventory top = (StandInInventory) inventory;
        if (inContainer()) closeInventory();
        StandInView view = new StandInView(top, this, top.title());
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        receive("inventory opened: " + view.getTitle() + " (" + top.getSize() + " slots)");
        return view;
    }

    /** Raises an {@link InventoryCloseEvent}; the item on the cursor goes back into the inventory. */
    public void closeInventory() {
        StandInView view = openView;
        server.pluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView != view) return;
        openView = craftingView;
        ItemStack held = cursor;
        cursor = null;
        // Whatever does not fit is lost, while a real server drops it at the player's feet.
        if (held != null) inventory.addItem(held);
        if (view != craftingView) receive("inventory closed: " + view.getTitle());
    }

    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = StandInInventory.isEmpty(item) ? null : item.clone(); }
    public GameMode getGameMode() { return gameMode; }

    /** Creative and spectator players may fly; the others may not. */
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is raised, unlike Bukkit.
        if (mode == gameMode) return;
        gameMode = mode;
        setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
        if (mode == GameMode.SPECTATOR) flying = true;
    }

    public int getFoodLevel() { return foodLevel; }

    /** Blocking needs a raised shield; the materials of this stand-in hold no shield, so nobody blocks. */
    public boolean isBlocking() { return false; }

    // --- offline player and command sender ---

    public UUID getUniqueId() { return uuid; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean isOnline() { return online; }
    public boolean isOp() { return server.isOp(name); }

    /** Operators hold every permission; others only those granted to them. */
    public boolean hasPermission(String permission) { return isOp() || permissions.contains(permission); }

    public void sendMessage(String message) { receive(message); }

    // --- player ---

    public boolean isSneaking() { return sneaking; }
    public boolean isSprinting() { return sprinting; }
    public boolean isFlying() { return flying; }
    public boolean getAllowFlight() { return allowFlight; }
    public float getWalkSpeed() { return walkSpeed; }
    public Input getCurrentInput() { return input; }

    /** The stand-in client sits on the same machine: no round trip to wait for. */
    public int getPing() { return 0; }

    /**
     * Only play time is counted, in ticks, and every other statistic gives 0. Bukkit tracks them
     * all and throws for a statistic that needs a material or entity.
     */
    public int getStatistic(Statistic statistic) { return statistic == Statistic.PLAY_ONE_MINUTE ? playTicks : 0; }
    public void sendMessage(BaseComponent component) { receive(text(component)); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String t = title == null ? "" : title;
        receive("title: " + t + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    /** Sends on a channel the plug-in registered for outgoing messages. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        }
        receive("plugin message " + channel + ": " + HexFormat.of().formatHex(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("sound: " + sound.name());
    }

    /** Shows the reason, then the player leaves (a {@link org.bukkit.event.player.PlayerQuitEvent} follows). */
    public void kickPlayer(String message) {
        if (!online) return;
        // No PlayerKickEvent is raised, unlike Bukkit.
        receive("kick: " + message);
        server.disconnect(this);
    }

    /** A line starting with '/' runs as a command (with its preprocess event); any other is chat on this thread. */
    public void chat(String msg) {
        if (msg.startsWith("/")) server.playerCommand(this, msg);
        else server.chat(this, msg, false);
    }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    /** The stand-in client keeps no copy of the inventory, so there is nothing to resend. */
    public void updateInventory() {}

    public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }
    /**
     * Any plug-in's call shows the player again, while Bukkit keeps them hidden until every
     * plug-in that hid them shows them.
     */
    public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }
    public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }
    public Player.Spigot spigot() { return spigot; }

    @Override
    public boolean equals(Object o) { return o instanceof org.bukkit.OfflinePlayer p && uuid.equals(p.getUniqueId()); }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
