/*
 * Writes one recorded player session to a gzip-compressed binary file and reads it back into the
 * same objects. save and loadArcFile walk the stream in one fixed order: magic and version ints,
 * the player's UUID as two longs, name and reason, an optional world UUID behind a presence flag,
 * a counted run of frames, then a counted run of actions. ReplaySession keeps frames and actions
 * in the order they were added, ReplayFrame flattens a Location and a Vector into primitive
 * fields, and ReplayAction is a timed type and details pair. Any change to the write order has to
 * be mirrored in the reader, since neither side records field names.
 */
package anticheat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A recorded replay (session, frames, actions) and its file format: a gzip stream of a magic
 * number, the session header, the frames and the actions. {@link ReplayRecorder2} writes it,
 * {@link ReplayManager} reads it back.
 */
public final class ReplayData {
    /**
     * The first int of every file; content starting with anything else fails with "not a replay
     * file" before any other field is read.
     */
    private static final int MAGIC = 0x4E415231;
    /**
     * Only files carrying exactly this number load; any other value is rejected, with no
     * conversion.
     */
    private static final int VERSION = 1;

    private ReplayData() {
    }

    /** Reads a replay written by {@link #save}; throws IOException for any other content. */
    public static ReplaySession loadArcFile(File file) throws IOException {
        // The streams wrap in order file, gzip, buffer, data; try-with-resources closes them all,
        // even when an IOException stops the read midway, and a file that ends early surfaces as
        // an EOFException from the next read.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            if (in.readInt() != MAGIC) throw new IOException("not a replay file");
            int version = in.readInt();
            if (version != VERSION) throw new IOException("unsupported replay version " + version);
            UUID uuid = new UUID(in.readLong(), in.readLong());
            String playerName = in.readUTF();
            String reason = in.readUTF();
            // Mirrors the presence flag that save writes: true is followed by the two longs of the
            // world UID, false by nothing.
            UUID world = in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
            ReplaySession session = new ReplaySession(uuid, playerName, reason, world);
            int frameCount = in.readInt();
            for (int i = 0; i < frameCount; i++) {
                long time = in.readLong();
                // The Location gets a null world here; the world UID lives only on the session,
                // and ReplayFrame keeps just the coordinates and angles anyway.
                Location location = new Location(null, in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
                boolean ground = in.readBoolean();
                boolean sneaking = in.readBoolean();
                boolean sprinting = in.readBoolean();
                Vector velocity = new Vector(in.readDouble(), in.readDouble(), in.readDouble());
                // Armor is read before inventory because save writes it first, even though the
                // ReplayFrame constructor takes the two arrays in the opposite order.
                ItemStack[] armor = readItems(in);
                ItemStack[] inventory = readItems(in);
                session.addFrame(new ReplayFrame(location, velocity, ground, sneaking, sprinting, time, inventory, armor));
            }
            int actionCount = in.readInt();
            for (int i = 0; i < actionCount; i++) {
                // A type or details that was null when saved was written as an empty string, so it
                // reads back as "" rather than null.
                session.addAction(new ReplayAction(in.readLong(), in.readUTF(), in.readUTF()));
            }
            return session;
        }
    }

    /** Writes the session to the file in the format {@link #loadArcFile} reads. */
    static void save(File file, ReplaySession session) throws IOException {
        // Closing the chain at the end of the try is what finishes the gzip trailer, so the file
        // is only complete once this block exits.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(session.uuid.getMostSignificantBits());
            out.writeLong(session.uuid.getLeastSignificantBits());
            out.writeUTF(session.playerName);
            // A null reason is written as "", so the loaded session has reason "" where the saved
            // one had null.
            out.writeUTF(session.reason == null ? "" : session.reason);
            out.writeBoolean(session.world != null);
            if (session.world != null) {
                out.writeLong(session.world.getMostSignificantBits());
                out.writeLong(session.world.getLeastSignificantBits());
            }
            // The count comes before the entries so the reader knows how many frames follow;
            // frames go out in list order, which keeps their time order.
            out.writeInt(session.frames.size());
            for (ReplayFrame frame : session.frames) {
                out.writeLong(frame.time);
                out.writeDouble(frame.x);
                out.writeDouble(frame.y);
                out.writeDouble(frame.z);
                out.writeFloat(frame.yaw);
                out.writeFloat(frame.pitch);
                out.writeBoolean(frame.ground);
                out.writeBoolean(frame.sneaking);
                out.writeBoolean(frame.sprinting);
                out.writeDouble(frame.velocityX);
                out.writeDouble(frame.velocityY);
                out.writeDouble(frame.velocityZ);
                writeItems(out, frame.armor);
                writeItems(out, frame.inventory);
            }
            out.writeInt(session.actions.size());
            for (ReplayAction action : session.actions) {
                out.writeLong(action.time);
                out.writeUTF(action.type == null ? "" : action.type);
                out.writeUTF(action.details == null ? "" : action.details);
            }
        }
    }

    /**
     * Writes a slot count, then one name and amount per slot; a null array is written as zero
     * slots and so reads back as an empty array, not null.
     */
    private static void writeItems(DataOutputStream out, ItemStack[] items) throws IOException {
        out.writeInt(items == null ? 0 : items.length);
        if (items == null) return;
        for (ItemStack item : items) {
            // Null slots and air both become an empty name with amount 0, which readItems turns
            // back into a null slot.
            boolean empty = item == null || item.getType().isAir();
            out.writeUTF(empty ? "" : item.getType().name());
            out.writeShort(empty ? 0 : item.getAmount());
        }
    }

    private static ItemStack[] readItems(DataInputStream in) throws IOException {
        ItemStack[] items = new ItemStack[in.readInt()];
        for (int i = 0; i < items.length; i++) {
            String name = in.readUTF();
            short amount = in.readShort();
            // A name that Material.getMaterial does not recognise yields null, so that slot loads
            // as empty instead of failing the whole file.
            Material material = name.isEmpty() ? null : Material.getMaterial(name);
            items[i] = material == null ? null : new ItemStack(material, amount);
        }
        return items;
    }

    /** One recorded player: who, why, in which world, and the frames and actions in time order. */
    public static final class ReplaySession {
        private final UUID uuid;
        private final String playerName;
        private final String reason;
        private final UUID world;
        private final List<ReplayFrame> frames = new ArrayList<>();
        private final List<ReplayAction> actions = new ArrayList<>();

        public ReplaySession(UUID uuid, String playerName, String reason, UUID world) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.reason = reason;
            this.world = world;
        }

        public void addFrame(ReplayFrame frame) {
            frames.add(frame);
        }

        public void addAction(ReplayAction action) {
            actions.add(action);
        }

        public List<ReplayFrame> getFrames() {
            // Read-only views over the live lists: they reflect later addFrame and addAction
            // calls, but callers cannot change the session through them.
            return Collections.unmodifiableList(frames);
        }

        public List<ReplayAction> getActions() {
            return Collections.unmodifiableList(actions);
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getPlayerName() {
            return playerName;
        }

        /** The world's UID, or null when the replay does not name one. */
        public UUID getWorld() {
            return world;
        }
    }

    /** The player's state at one moment; inventory holds the items in hand (main, off hand). */
    public static final class ReplayFrame {
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        public final boolean ground;
        public final long time;
        private final boolean sneaking;
        private final boolean sprinting;
        private final double velocityX;
        private final double velocityY;
        private final double velocityZ;
        private final ItemStack[] inventory;
        private final ItemStack[] armor;

        /**
         * Location and velocity must be non-null, as their fields are read at once; the item
         * arrays are stored as given, without copying.
         */
        public ReplayFrame(Location location, Vector velocity, boolean ground, boolean sneaking, boolean sprinting,
                           long time, ItemStack[] inventory, ItemStack[] armor) {
            this.x = location.getX();
            this.y = location.getY();
            this.z = location.getZ();
            this.yaw = location.getYaw();
            this.pitch = location.getPitch();
            this.velocityX = velocity.getX();
            this.velocityY = velocity.getY();
            this.velocityZ = velocity.getZ();
            this.ground = ground;
            this.sneaking = sneaking;
            this.sprinting = sprinting;
            this.time = time;
            this.inventory = inventory;
            this.armor = armor;
        }

        /**
         * Returns the stored array itself, so a caller's changes show up in this frame and in what
         * save later writes.
         */
        public ItemStack[] getArmorItems() {
            return armor;
        }
    }

    /** Something the player did (or an alert) at a moment of the replay. */
    public static final class ReplayAction {
        public final long time;
        public final String type;
        public final String details;

        public ReplayAction(long time, String type, String details) {
            this.time = time;
            this.type = type;
            this.details = details;
        }
    }
}
