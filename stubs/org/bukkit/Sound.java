// Stand-in for the Bukkit API (org.bukkit.Sound): the sounds this project names, with their game keys.
package org.bukkit;

/** A game sound. */
public enum Sound {
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_BELL_USE("block.bell.use"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }
}
