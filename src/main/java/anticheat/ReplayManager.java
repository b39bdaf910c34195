package anticheat;

import anticheat.ReplayData.ReplayAction;
import anticheat.ReplayData.ReplayFrame;
import anticheat.ReplayData.ReplaySession;
import com.alpha.novaac.Main;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public class ReplayManager implements Listener {
    private static final double[] SPEEDS = new double[]{0.5, 1.0, 2.0, 4.0};
    private final Main plugin;
    private Player viewer;
    private NpcHandle npcHandle;
    private ReplaySession session;
    private List<ReplayFrame> frames;
    private List<ReplayAction> actions;
    private int frameIndex = 0;
    private int actionIndex = 0;
    private boolean paused;
    private int speedIndex = 1;
    private double frameAccumulator;
    private ArmorStand npc;
    private Location savedLocation;
    private boolean usingPacketNpc;
    private World replayWorld;
    private ItemStack[] savedContents;
    private ItemStack[] savedArmor;
    private ItemStack savedOffhand;
    private GameMode savedGameMode;
    private int savedHeldSlot;
    private Object replayTask;
    private long lastActionBarTime = 0L;

    public ReplayManager(Main plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void startReplay(Player viewer, File replayFile) {
        if (this.viewer != null) {
            this.stopReplay(this.viewer);
        }
        ReplaySession replaySession = this.readReplay(replayFile);
        if (replaySession == null) {
            viewer.sendMessage(this.plugin.getGradientPrefix() + " - Failed to read replay file.");
            return;
        }
        if (replaySession.getFrames().isEmpty()) {
            viewer.sendMessage(this.plugin.getGradientPrefix() + " - Replay is empty.");
            return;
        }
        List<ReplayFrame> frameList = replaySession.getFrames();
        ReplayFrame start = frameList.get(0);
        World world;
        if (replaySession.getWorld() != null) {
            world = Bukkit.getWorld(replaySession.getWorld());
            if (world == null) {
                viewer.sendMessage(this.plugin.getGradientPrefix() + " - Replay world '" + replaySession.getWorld() + "' is not loaded.");
                return;
            }
        } else {
            viewer.sendMessage(this.plugin.getGradientPrefix() + " - Replay world not found, falling back to your current world.");
            world = viewer.getWorld();
        }
        Location location = new Location(world, start.x, start.y, start.z, start.yaw, start.pitch);
        this.viewer = viewer;
        this.session = replaySession;
        this.frames = frameList;
        this.actions = replaySession.getActions();
        this.frameIndex = 0;
        this.actionIndex = 0;
        this.lastActionBarTime = 0L;
        this.speedIndex = 1;
        this.frameAccumulator = 0.0;
        this.paused = false;
        this.replayWorld = world;
        this.enterReplayMode(viewer);
        SchedulerUtil.teleport(viewer, location);
        if (this.npc != null) {
            this.npc.remove();
        }
        if (this.replayTask != null) {
            SchedulerUtil.cancel(this.replayTask);
        }
        this.usingPacketNpc = this.spawnPacketNpc(viewer, replaySession, location);
        if (!this.usingPacketNpc) {
            this.spawnArmorStand(viewer, replaySession, location);
        }
        this.replayTask = SchedulerUtil.runForEntityTimer(this.plugin, viewer, () -> {
            if (!viewer.isOnline() || this.frames == null || this.frames.isEmpty() || !this.usingPacketNpc && (this.npc == null || this.npc.isDead())) {
                this.stopReplay(viewer);
                return;
            }
            if (!this.paused) {
                // advance by the current speed, at most 8 frames per tick
                this.frameAccumulator += SPEEDS[this.speedIndex];
                int steps = Math.min(8, (int) this.frameAccumulator);
                this.frameAccumulator -= steps;
                for (int i = 0; i < steps; ++i) {
                    this.showFrame(viewer);
                    ++this.frameIndex;
                    if (this.frameIndex < this.frames.size()) continue;
                    this.frameIndex = 0;
                    this.actionIndex = 0;
                }
            } else {
                this.showFrame(viewer);
            }
            int percent = (int) ((double) this.frameIndex / this.frames.size() * 100.0);
            String message = "Replay: " + this.session.getPlayerName() + " | " + percent + "% | Speed: " + SPEEDS[this.speedIndex] + "x" + (this.paused ? new String(decodeString(""), StandardCharsets.UTF_8) : new String(decodeString(""), StandardCharsets.UTF_8));
            viewer.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
            this.sendActions(viewer);
        }, 0L, 1L);
        String prefix = this.plugin.getGradientPrefix();
        viewer.sendMessage(prefix + " - Started playback for " + replaySession.getPlayerName());
    }

    private void showFrame(Player viewer) {
        if (this.frames == null || this.frames.isEmpty()) {
            return;
        }
        ReplayFrame frame = this.frames.get(Math.max(0, Math.min(this.frameIndex, this.frames.size() - 1)));
        Location location = new Location(this.replayWorld != null ? this.replayWorld : viewer.getWorld(), frame.x, frame.y, frame.z, frame.yaw, frame.pitch);
        if (this.usingPacketNpc) {
            if (this.npcHandle != null) {
                if (this.npcHandle.teleport(location, frame.ground)) {
                    return;
                }
            }
            // packet NPC failed, switch to the armor stand
            if (this.npcHandle != null) {
                this.npcHandle.destroy();
                this.npcHandle = null;
            }
            this.usingPacketNpc = false;
            ReplaySession replaySession = this.session;
            this.spawnArmorStand(viewer, replaySession, location);
        }
        if (!this.usingPacketNpc) {
            if (this.npc != null) {
                SchedulerUtil.teleport(this.npc, location);
                ItemStack[] armorContents = frame.getArmorItems();
                if (armorContents != null) {
                    if (this.npc.getEquipment() != null) {
                        EntityEquipment equipment = this.npc.getEquipment();
                        equipment.setArmorContents(armorContents);
                        if (this.session != null) {
                            this.equipHead(this.npc, this.session);
                        }
                    }
                }
            }
        }
    }

    private void sendActions(Player viewer) {
        if (this.actions == null || this.actions.isEmpty() || viewer == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long lastTime = this.lastActionBarTime;
        if (now - lastTime < 500L) {
            return;
        }
        List<ReplayFrame> frameList = this.frames;
        int index = this.frameIndex;
        int size = this.frames.size();
        ReplayFrame currentFrame = frameList.get(Math.max(0, Math.min(index, size - 1)));
        long currentTime = currentFrame.time;
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        // at most two due actions per message
        while (this.actionIndex < this.actions.size()) {
            ReplayAction action = this.actions.get(this.actionIndex);
            if (action.time > currentTime) break;
            if (stringBuilder.length() > 0) {
                stringBuilder.append(new String(decodeString(""), StandardCharsets.UTF_8));
            }
            stringBuilder.append(this.describeAction(action));
            this.actionIndex = this.actionIndex + 1;
            if (++count < 2) continue;
            break;
        }
        if (stringBuilder.length() > 0) {
            viewer.sendMessage(String.valueOf(ChatColor.GRAY) + "[Action] " + stringBuilder.toString());
            this.lastActionBarTime = now;
        }
    }

    private String describeAction(ReplayAction replayAction) {
        String type = (replayAction.type != null ? replayAction.type : new String(decodeString(""), StandardCharsets.UTF_8)).toLowerCase();
        switch (type.hashCode()) {
            case -1407259064: {
                if (!type.equals(new String(decodeString(""), StandardCharsets.UTF_8))) break;
                return new String(decodeString(""), StandardCharsets.UTF_8);
            }
            case -988476804: {
                if (!type.equals(new String(decodeString(""), StandardCharsets.UTF_8))) break;
                return "Picked up " + replayAction.details;
            }
            case -290287305: {
                if (!type.equals(new String(decodeString(""), StandardCharsets.UTF_8))) break;
                return "Unequipped " + replayAction.details;
            }
            case 3092207: {
                if (!type.equals(new String(decodeString(""), StandardCharsets.UTF_8))) break;
                return "Dropped " + replayAction.details;
            }
            case 96757808: {
                if (!type.equals(new String(decodeString(""), StandardCharsets.UTF_8))) break;
                return "Equipped " + replayAction.details;
            }
            case 570398262: {
                if (!type.equals(new String(decodeString(""), StandardCharsets.UTF_8))) break;
                return new String(decodeString(""), StandardCharsets.UTF_8);
            }
            case 951516156: {
                if (!type.equals(new String(decodeString(""), StandardCharsets.UTF_8))) break;
                return "Consumed " + replayAction.details;
            }
        }
        return (replayAction.type != null ? replayAction.type : new String(decodeString(""), StandardCharsets.UTF_8))
                + (replayAction.details != null && !replayAction.details.isEmpty() ? " (" + replayAction.details + ")" : new String(decodeString(""), StandardCharsets.UTF_8));
    }

    private void enterReplayMode(Player viewer) {
        PlayerInventory playerInventory = viewer.getInventory();
        this.savedContents = playerInventory.getContents().clone();
        this.savedArmor = playerInventory.getArmorContents().clone();
        ItemStack offhand = playerInventory.getItemInOffHand();
        this.savedOffhand = offhand == null ? null : offhand.clone();
        this.savedGameMode = GameModes.gameMode(viewer);
        this.savedHeldSlot = playerInventory.getHeldItemSlot();
        this.savedLocation = viewer.getLocation().clone();
        playerInventory.clear();
        playerInventory.setArmorContents(null);
        playerInventory.setItemInOffHand(new ItemStack(Material.AIR));
        this.giveControlItems(viewer);
        viewer.setGameMode(GameMode.CREATIVE);
    }

    private void giveControlItems(Player viewer) {
        PlayerInventory playerInventory = viewer.getInventory();
        Material material = this.paused ? Material.SLIME_BALL : Material.MAGMA_CREAM;
        playerInventory.setItem(0, this.createItem(material, this.paused ? new String(decodeString(""), StandardCharsets.UTF_8) : new String(decodeString(""), StandardCharsets.UTF_8)));
        playerInventory.setItem(2, this.createItem(Material.REDSTONE_TORCH, new String(decodeString(""), StandardCharsets.UTF_8)));
        playerInventory.setItem(4, this.createItem(Material.CLOCK, new String(decodeString(""), StandardCharsets.UTF_8)));
        playerInventory.setItem(6, this.createItem(Material.GLOWSTONE_DUST, new String(decodeString(""), StandardCharsets.UTF_8)));
        playerInventory.setItem(8, this.createItem(Material.BARRIER, new String(decodeString(""), StandardCharsets.UTF_8)));
        playerInventory.setHeldItemSlot(0);
    }

    private ItemStack createItem(Material material, String name) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta != null) {
            itemMeta.setDisplayName(name);
            itemStack.setItemMeta(itemMeta);
        }
        return itemStack;
    }

    private void restartReplay(Player viewer) {
        this.frameIndex = 0;
        this.actionIndex = 0;
        this.frameAccumulator = 0.0;
        this.showFrame(viewer);
        viewer.sendMessage(this.plugin.getGradientPrefix() + " - Replay restarted.");
    }

    private void changeSpeed(Player viewer, int direction) {
        this.speedIndex += direction;
        if (this.speedIndex < 0) {
            this.speedIndex = SPEEDS.length - 1;
        } else if (this.speedIndex >= SPEEDS.length) {
            this.speedIndex = 0;
        }
        String prefix = this.plugin.getGradientPrefix();
        viewer.sendMessage(prefix + " - Replay speed: " + SPEEDS[this.speedIndex] + "x");
    }

    private boolean handleControlItem(Player player, ItemStack itemStack) {
        if (player == null || this.viewer == null || !player.getUniqueId().equals(this.viewer.getUniqueId())) {
            return false;
        }
        if (itemStack == null || !itemStack.hasItemMeta()) {
            return false;
        }
        String name = ChatColor.stripColor(itemStack.getItemMeta().getDisplayName());
        if (name == null) {
            return false;
        }
        if (name.equals(new String(decodeString(""), StandardCharsets.UTF_8))
                || name.equals(new String(decodeString(""), StandardCharsets.UTF_8))) {
            this.paused = !this.paused;
            this.giveControlItems(player);
            String prefix = this.plugin.getGradientPrefix();
            player.sendMessage(prefix + " - " + (this.paused
                    ? new String(decodeString(""), StandardCharsets.UTF_8)
                    : new String(decodeString(""), StandardCharsets.UTF_8)));
            return true;
        }
        if (name.equals(new String(decodeString(""), StandardCharsets.UTF_8))) {
            this.changeSpeed(player, -1);
            return true;
        }
        if (name.equals(new String(decodeString(""), StandardCharsets.UTF_8))) {
            this.changeSpeed(player, 1);
            return true;
        }
        if (name.equals(new String(decodeString(""), StandardCharsets.UTF_8))) {
            this.restartReplay(player);
            return true;
        }
        if (name.equals(new String(decodeString(""), StandardCharsets.UTF_8))) {
            this.stopReplay(player);
            return true;
        }
        return false;
    }

    private boolean spawnPacketNpc(Player viewer, ReplaySession replaySession, Location location) {
        if (!this.plugin.isUsingPacketEvents()) {
            return false;
        }
        try {
            this.npcHandle = PacketNpcFactory.create(viewer, replaySession.getPlayerName(), location);
            return this.npcHandle != null;
        }
        catch (Throwable throwable) {
            this.npcHandle = null;
            this.plugin.getLogger().warning("Packet replay NPC failed, falling back to armor stand: " + throwable.getMessage());
            return false;
        }
    }

    private void spawnArmorStand(Player viewer, ReplaySession replaySession, Location location) {
        if (this.npc != null) {
            this.npc.remove();
        }
        World world = viewer.getWorld();
        this.npc = (ArmorStand) world.spawnEntity(location, EntityType.ARMOR_STAND);
        this.npc.setVisible(true);
        this.npc.setBasePlate(false);
        this.npc.setArms(true);
        this.npc.setCustomName(String.valueOf(ChatColor.GOLD) + "[REPLAY] " + String.valueOf(ChatColor.WHITE) + replaySession.getPlayerName());
        this.npc.setCustomNameVisible(true);
        this.npc.setGravity(false);
        this.npc.setCollidable(false);
        this.npc.setInvulnerable(true);
        this.npc.setCanPickupItems(false);
        this.equipHead(this.npc, replaySession);
    }

    private void equipHead(ArmorStand npcStand, ReplaySession replaySession) {
        if (npcStand == null || npcStand.getEquipment() == null || replaySession == null) {
            return;
        }
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        if (skullMeta != null) {
            OfflinePlayer owner = null;
            try {
                if (replaySession.getUuid() != null) {
                    owner = Bukkit.getOfflinePlayer(replaySession.getUuid());
                }
            }
            catch (Throwable throwable) {
            }
            if (owner != null) {
                if (!owner.hasPlayedBefore()) {
                    if (owner.getName() == null) {
                        owner = Bukkit.getOfflinePlayer(replaySession.getPlayerName());
                    }
                }
            } else {
                owner = Bukkit.getOfflinePlayer(replaySession.getPlayerName());
            }
            skullMeta.setOwningPlayer(owner);
            try {
                skullMeta.setDisplayName(replaySession.getPlayerName());
            }
            catch (Throwable throwable) {}
            head.setItemMeta(skullMeta);
        }
        npcStand.getEquipment().setHelmet(head);
    }

    private ReplaySession readReplay(File file) {
        if (file.getName().endsWith(new String(decodeString(""), StandardCharsets.UTF_8))) {
            try {
                return ReplayData.loadArcFile(file);
            }
            catch (Exception exception) {
                this.plugin.getLogger().warning("Failed to read visual replay " + file.getName() + ": " + exception.getMessage());
                return null;
            }
        }
        if (file.getName().endsWith(new String(decodeString(""), StandardCharsets.UTF_8))) {
            ReplaySession replaySession;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                long startTime = in.readLong();
                String playerName = in.readUTF();
                boolean suspicious = in.readBoolean();
                String reason = in.readUTF();
                replaySession = new ReplaySession(UUID.nameUUIDFromBytes((playerName + startTime).getBytes(StandardCharsets.UTF_8)), playerName, suspicious ? reason : new String(decodeString(""), StandardCharsets.UTF_8), null);
                int frameCount = in.readInt();
                List<ReplayFrame> frameList = new ArrayList<>();
                for (int i = 0; i < frameCount; ++i) {
                    long timestamp = in.readLong();
                    double x = in.readDouble();
                    double y = in.readDouble();
                    double z = in.readDouble();
                    float yaw = in.readFloat();
                    float pitch = in.readFloat();
                    // health, not used for playback
                    in.readDouble();
                    in.readInt();
                    in.readUTF();
                    ItemStack[] armor = this.readItems(in);
                    ItemStack[] inventory = this.readItems(in);
                    Location location = new Location(null, x, y, z, yaw, pitch);
                    frameList.add(new ReplayFrame(location, new Vector(0, 0, 0), true, false, false, timestamp, inventory, armor));
                }
                for (ReplayFrame frame : frameList) {
                    replaySession.addFrame(frame);
                }
                int actionCount = in.readInt();
                for (int i = 0; i < actionCount; ++i) {
                    long actionTime = in.readLong();
                    String actionType = in.readUTF();
                    String actionDetails = in.readUTF();
                    replaySession.addAction(new ReplayAction(actionTime, actionType, actionDetails));
                }
            }
            catch (Exception exception) {
                Logger logger = this.plugin.getLogger();
                logger.warning("Failed to read legacy replay " + file.getName() + ": " + exception.getMessage());
                return null;
            }
            return replaySession;
        }
        return null;
    }

    /**
     * Reads an item array, trying material names first and falling back to cached material ids.
     */
    private ItemStack[] readItems(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == 0) {
            return new ItemStack[0];
        }
        ItemStack[] items = new ItemStack[length];
        in.mark(8192);
        boolean useNewFormat = true;
        try {
            for (int i = 0; i < length; ++i) {
                String materialKey = in.readUTF();
                short amount = in.readShort();
                if (!materialKey.isEmpty() && !materialKey.equals(new String(decodeString(""), StandardCharsets.UTF_8))) {
                    Material material = Material.getMaterial(materialKey);
                    items[i] = material != null ? new ItemStack(material, amount) : null;
                } else {
                    items[i] = null;
                }
            }
        }
        catch (Exception exception) {
            useNewFormat = false;
        }
        if (!useNewFormat) {
            in.reset();
            try {
                for (int i = 0; i < length; ++i) {
                    int materialId = in.readInt();
                    short amount = in.readShort();
                    if (materialId == 0) {
                        items[i] = null;
                        continue;
                    }
                    Material material = BlockEncoder.decodeCachedMaterial(materialId);
                    items[i] = material != null ? new ItemStack(material, amount) : null;
                }
            }
            catch (Exception exception) {
                return new ItemStack[0];
            }
        }
        return items;
    }

    public void stopReplay(Player viewer) {
        if (this.replayTask != null) {
            SchedulerUtil.cancel(this.replayTask);
            this.replayTask = null;
        }
        if (this.npcHandle != null) {
            this.npcHandle.destroy();
            this.npcHandle = null;
        }
        if (this.npc != null) {
            this.npc.remove();
            this.npc = null;
        }
        if (viewer != null) {
            if (viewer.isOnline() && this.savedLocation != null) {
                SchedulerUtil.teleport(viewer, this.savedLocation);
            }
        }
        this.restoreInventory(viewer);
        this.viewer = null;
        this.session = null;
        this.frames = null;
        this.actions = null;
        this.actionIndex = 0;
        this.lastActionBarTime = 0L;
        this.savedContents = null;
        this.savedArmor = null;
        this.savedOffhand = null;
        this.savedGameMode = null;
        this.savedLocation = null;
        this.frameIndex = 0;
        this.frameAccumulator = 0.0;
        this.paused = false;
        this.usingPacketNpc = false;
        this.replayWorld = null;
        if (viewer == null || !viewer.isOnline()) return;
        viewer.sendMessage(this.plugin.getGradientPrefix() + " - Replay mode closed.");
    }

    private void restoreInventory(Player viewer) {
        if (viewer == null || this.savedContents == null) {
            return;
        }
        PlayerInventory playerInventory = viewer.getInventory();
        playerInventory.clear();
        playerInventory.setContents(this.savedContents);
        playerInventory.setArmorContents(this.savedArmor);
        playerInventory.setItemInOffHand(this.savedOffhand == null ? new ItemStack(Material.AIR) : this.savedOffhand);
        playerInventory.setHeldItemSlot(Math.max(0, Math.min(8, this.savedHeldSlot)));
        if (this.savedGameMode != null) {
            viewer.setGameMode(this.savedGameMode);
        }
    }

    @EventHandler
    public void onReplayToolUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR) {
            Action action2 = event.getAction();
            if (action2 != Action.RIGHT_CLICK_BLOCK) {
                if (event.getAction() != Action.LEFT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK) {
                    return;
                }
            }
        }
        if (this.handleControlItem(event.getPlayer(), event.getItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onReplayInventoryClick(InventoryClickEvent event) {
        HumanEntity humanEntity = event.getWhoClicked();
        if (!(humanEntity instanceof Player player)) {
            return;
        }
        if (this.viewer == null) {
            return;
        }
        if (player.getUniqueId().equals(this.viewer.getUniqueId())) {
            event.setCancelled(true);
            this.handleControlItem(player, event.getCurrentItem());
        }
    }

    @EventHandler
    public void onReplayDrop(PlayerDropItemEvent event) {
        if (this.viewer == null) {
            return;
        }
        if (event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onReplaySwap(PlayerSwapHandItemsEvent event) {
        if (this.viewer == null) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();
        if (uuid.equals(this.viewer.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onReplayHeld(PlayerItemHeldEvent event) {
        if (this.viewer == null) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();
        if (uuid.equals(this.viewer.getUniqueId())) {
            // switching hotbar slots is allowed during a replay
        }
    }

    @EventHandler
    public void onReplayQuit(PlayerQuitEvent event) {
        if (this.viewer == null) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();
        if (!uuid.equals(this.viewer.getUniqueId())) return;
        this.stopReplay(event.getPlayer());
    }

    /**
     * Decodes an embedded Base64 string with a repeating XOR key.
     */
    private static byte[] decodeString(String string) {
        byte[] bytes = Base64.getDecoder().decode(string);
        int length = bytes.length;
        byte[] key = new byte[]{91, -37, -74, 67, 64, -120, -32, -30, -111, 23, 78, 102, 88, -49, -82, 105};
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }

    interface NpcHandle {
        public boolean teleport(Location location, boolean onGround);

        public void destroy();
    }
}
