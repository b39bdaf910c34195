package anticheat;

import com.alpha.novaac.Main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Test harness for the listener checks: a {@link Main} that has every check on and records the
 * alerts it is sent, and a flat world (stone below y=64, air above) with a player in it, built as
 * proxies of the server API interfaces.
 */
final class CheckHarness {

    /** Returned by an {@link Answers} to leave a call to the interface's default method, or zero. */
    static final Object UNSET = new Object();

    private CheckHarness() {
    }

    interface Answers {
        Object answer(String method, Object[] args);
    }

    /** An implementation of an API interface that answers calls by method name. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answers answers) {
        // The Object methods are answered here so proxies behave as values in maps and sets
        // without help from the answers.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // Equality is identity: two proxies are never equal, even with the same answers.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName();
                default: break;
            }
            // The answers come first; only UNSET falls through to the defaults below.
            Object value = answers.answer(method.getName(), args);
            if (value != UNSET) return value;
            // Default interface methods run their real code, which calls back into this proxy.
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            // A primitive result must not be null, or unboxing the proxy's answer throws a
            // NullPointerException.
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            if (result == long.class) return 0L;
            if (result == double.class) return 0.0D;
            if (result == float.class) return 0.0F;
            return null;
        });
    }

    /**
     * Main with every check enabled; alerts are recorded by check name instead of sent. Player
     * data is only made when a test asks for it, so the checks see no exemptions otherwise.
     */
    static final class RecordingMain extends Main {
        /**
         * Check names in the order the alerts were sent.
         */
        final List<String> alerts = new ArrayList<>();
        boolean withData;

        /** Set up as the server sets up a loaded plug-in: a description, a logger and its own data folder. */
        RecordingMain() {
            try {
                init(Bukkit.getServer(), new PluginDescriptionFile("NovaAC", "test", Main.class.getName()),
                        Files.createTempDirectory("novaac-test").toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public PlayerData getData(Player player) {
            // With no data the checks find no exemptions.
            return withData ? super.getData(player) : null;
        }

        @Override
        public boolean isCheckEnabled(String category, String check) {
            return true;
        }

        @Override
        public void sendAlert(Player cheater, String check, String info, Cancellable event) {
            // Only the check name is kept and the event is left untouched, so a cancelled event
            // was cancelled by the check.
            alerts.add(check);
        }
    }

    /** A flat world whose blocks can be changed. */
    static final class FlatWorld {
        private final UUID uid = UUID.randomUUID();
        /**
         * List.of keys compare by value, so equal coordinates find the same entry.
         */
        private final Map<List<Integer>, Material> changed = new HashMap<>();
        final World world = proxy(World.class, (method, args) -> switch (method) {
            // The int arguments of getBlockAt arrive boxed as Integer.
            case "getBlockAt" -> block((Integer) args[0], (Integer) args[1], (Integer) args[2]);
            case "getUID" -> uid;
            case "getName" -> "world";
            default -> UNSET;
        });

        void set(int x, int y, int z, Material type) {
            changed.put(List.of(x, y, z), type);
        }

        Material typeAt(int x, int y, int z) {
            // Stone at y 63 and below, air from y 64 up, unless set.
            return changed.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR);
        }

        Block block(int x, int y, int z) {
            // A new proxy per call, equal only to itself; its type is read live, so later set
            // calls are seen.
            return proxy(Block.class, (method, args) -> switch (method) {
                case "getType" -> typeAt(x, y, z);
                case "getX" -> x;
                case "getY" -> y;
                case "getZ" -> z;
                case "getWorld" -> world;
                // Integer coordinates: the block's minimum corner.
                case "getLocation" -> new Location(world, x, y, z);
                // Passable exactly when the material is not solid.
                case "isPassable" -> !typeAt(x, y, z).isSolid();
                default -> UNSET;
            });
        }

        Location at(double x, double y, double z) {
            return new Location(world, x, y, z);
        }
    }

    /** A survival player whose state the test sets; the proxy answers from these fields. */
    static final class TestPlayer {
        final UUID id = UUID.randomUUID();
        final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
        Location location;
        boolean onGround = true;
        boolean sneaking;
        boolean sprinting;
        boolean gliding;
        int food = 20;
        /**
         * Answers read the fields at call time, so changing them takes effect at once.
         */
        final Player player = proxy(Player.class, (method, args) -> switch (method) {
            case "getUniqueId" -> id;
            case "getName" -> "Steve";
            // A clone, so callers that change the location do not move the player.
            case "getLocation" -> location.clone();
            case "getEyeLocation" -> location.clone().add(0.0D, 1.62D, 0.0D);
            case "getWorld" -> location.getWorld();
            case "getGameMode" -> GameMode.SURVIVAL;
            case "getHeight" -> 1.8D;
            case "isOnline" -> true;
            case "isOnGround" -> onGround;
            case "isSneaking" -> sneaking;
            case "isSprinting" -> sprinting;
            case "isGliding" -> gliding;
            case "getFoodLevel" -> food;
            case "getPotionEffect" -> effects.get(args[0]);
            case "hasPotionEffect" -> effects.containsKey(args[0]);
            case "getActivePotionEffects" -> new ArrayList<>(effects.values());
            default -> UNSET;
        });

        TestPlayer(Location location) {
            this.location = location;
        }
    }
}
