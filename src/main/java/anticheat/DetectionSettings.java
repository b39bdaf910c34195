package anticheat;

import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Runtime detection toggles loaded from a configuration.
 */
public final class DetectionSettings {
    public final boolean enabled;
    public final boolean packetOrder;
    public final boolean badPackets;
    public final boolean movement;
    public final boolean combat;
    public final boolean world;
    public final boolean reachQueue;
    public final boolean preferPacketCombat;
    public final boolean deferBukkitCombatSync;
    public final boolean legacyMovementHeuristics;

    public DetectionSettings(boolean enabled, boolean packetOrder, boolean badPackets, boolean movement,
                             boolean combat, boolean world, boolean reachQueue, boolean preferPacketCombat,
                             boolean deferBukkitCombatSync, boolean legacyMovementHeuristics) {
        this.enabled = enabled;
        this.packetOrder = packetOrder;
        this.badPackets = badPackets;
        this.movement = movement;
        this.combat = combat;
        this.world = world;
        this.reachQueue = reachQueue;
        this.preferPacketCombat = preferPacketCombat;
        this.deferBukkitCombatSync = deferBukkitCombatSync;
        this.legacyMovementHeuristics = legacyMovementHeuristics;
    }

    public static DetectionSettings from(FileConfiguration cfg) {
        String enGlobal = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        boolean en = cfg.getBoolean(enGlobal, true);
        String packetOrder = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        String badPackets = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        String movement = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        String combat = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        String world = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        String enReach = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        String enPreferPacketCombat = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        String enDeferBukkitCombat = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        String legacyMovement = (new StringBuilder()).append(new String(decrypt(""), StandardCharsets.UTF_8)).toString();
        return new DetectionSettings(
                en,
                en && cfg.getBoolean(packetOrder, true),
                en && cfg.getBoolean(badPackets, true),
                en && cfg.getBoolean(movement, true),
                en && cfg.getBoolean(combat, true),
                en && cfg.getBoolean(world, true),
                cfg.getBoolean(enReach, false),
                cfg.getBoolean(enPreferPacketCombat, true),
                cfg.getBoolean(enDeferBukkitCombat, true),
                cfg.getBoolean(legacyMovement, true)
        );
    }

    private static byte[] decrypt(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        byte[] key = {0x65, 0x29, 0x19, (byte)0xF0, 0x33, (byte)0xDE, 0x70, (byte)0xAF, (byte)0x97, 0x60, 0x26, 0x5C, 0x56, 0x38, (byte)0x99, (byte)0xA8};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
