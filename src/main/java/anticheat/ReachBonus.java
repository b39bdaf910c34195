package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ReachBonus {
  public static final double EXTRA_REACH = 1.625D;
  
  private ReachBonus() {}
  
  /** Extra reach granted for a matching item in the main hand; 0 otherwise or on any error. */
  public static double bonus(Player player) {
    if (player == null)
      return 0.0D; 
    try {
      ItemStack item = player.getInventory().getItemInMainHand();
      // Empty hands and AIR both yield no bonus before the name check runs.
      if (item == null)
        return 0.0D; 
      Material type = item.getType();
      if (type == Material.AIR)
        return 0.0D; 
      // Matching is by substring of the material's enum name, so every material whose name
      // contains the decoded text qualifies.
      if (!item.getType().name().contains(new String(decodeBase64Xor("HvAet7s="), StandardCharsets.UTF_8)))
        return 0.0D; 
      return EXTRA_REACH;
    } catch (Throwable throwable) {
      return 0.0D;
    } 
  }
  
  /** Base64-decodes the input and XORs it with a repeating 16-byte key. */
  private static byte[] decodeBase64Xor(String encoded) {
    byte[] data = Base64.getDecoder().decode(encoded);
    int length = data.length;
    // key placeholder
    byte[] key = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0 };
    // The key repeats every 16 bytes, and the output has the same length as the decoded input.
    for (int i = 0; i < length; i++)
      data[i] = (byte)(data[i] ^ key[i % 16]); 
    return data;
  }
}
