/*
 * Tests PlayerData against a proxy player and a clock the tests move by hand, so time-based rules
 * can be checked to the millisecond. Buffer decay settings are loaded through a static method and
 * reset after every test. The nested groups cover buffers and their decay, teleport and velocity
 * exemption windows, and violation counting and reset.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class PlayerDataTest {
    /**
     * The data reads time through clock::get. It starts at 1,000,000 ms and changes only through
     * advance.
     */
    private final AtomicLong clock = new AtomicLong(1_000_000L);
    private PlayerData data;

    /** A player that answers only its name and id; every other call returns the type's default. */
    private static Player player() {
        UUID id = UUID.randomUUID();
        // A dynamic proxy implements Player without a server.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUniqueId" -> id;
                    case "getName" -> "Steve";
                    case "hashCode" -> id.hashCode();
                    // equals is identity, so each proxy equals only itself.
                    case "equals" -> proxy == args[0];
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == int.class ? 0
                            : method.getReturnType() == float.class ? 0f
                            : method.getReturnType() == double.class ? 0.0 : null;
                });
    }

    @BeforeEach
    void setUp() {
        // A new PlayerData for each test, reading the shared clock.
        data = new PlayerData(player(), clock::get);
    }

    @AfterEach
    void restoreDefaults() {
        // Decay settings are static, so loading null after each test keeps the next test from
        // inheriting them.
        PlayerData.loadBufferDecayConfig(null);
    }

    private void advance(long ms) {
        clock.addAndGet(ms);
    }

    @Nested
    class Buffers {
        @Test
        void flagsBuildUpDrainAndDecayAsConfigured() throws Exception {
            YamlConfiguration checks = new YamlConfiguration();
            // Every buffer decays by 0.5 once it has gone 2000 ms without a write; Fly decays by
            // 2.0 instead.
            checks.loadFromString("buffer:\n  decay:\n    amount: 0.5\n    idle-ms: 2000\n"
                    + "    per-buffer:\n      Fly: 2.0\n");
            PlayerData.loadBufferDecayConfig(checks);

            data.incrementBuffer("Speed", 3);
            data.incrementBuffer("Fly", 3);
            // 3 - 1.25 = 1.75.
            data.decrementBuffer("Speed", 1.25);
            assertEquals(1.75, data.getBuffer("Speed"), 1e-9);

            advance(1000);
            data.decayAllActiveBuffers();
            // Only 1000 ms have passed since the last write, under the 2000 ms idle time.
            assertEquals(1.75, data.getBuffer("Speed"), 1e-9, "written within idle-ms: no decay");

            advance(1000);
            data.decayAllActiveBuffers();
            // At 2000 ms idle, Speed loses 0.5 (1.75 to 1.25) and Fly loses 2.0 (3 to 1.0).
            assertEquals(1.25, data.getBuffer("Speed"), 1e-9);
            assertEquals(1.0, data.getBuffer("Fly"), 1e-9, "per-buffer amount");

            // No time passes between these calls, so a decay does not restart the idle time. Speed
            // goes 1.25, 0.75, 0.25, then stops at 0; Fly goes from 1.0 to 0 on the first call.
            data.decayAllActiveBuffers();
            data.decayAllActiveBuffers();
            data.decayAllActiveBuffers();
            assertEquals(0.0, data.getBuffer("Speed"), 1e-9);
            assertEquals(0.0, data.getBuffer("Fly"), 1e-9);
        }

        @Test
        void neverGoBelowZero() {
            // Lowering, setting negative, adding a negative amount and setting NaN all read back
            // as 0.
            data.decrementBuffer("Timer", 5);
            assertEquals(0.0, data.getBuffer("Timer"));
            data.setBuffer("Timer", -3);
            assertEquals(0.0, data.getBuffer("Timer"));
            data.setBuffer("Timer", 1);
            data.incrementBuffer("Timer", -4);
            assertEquals(0.0, data.getBuffer("Timer"));
            data.setBuffer("Timer", Double.NaN);
            assertEquals(0.0, data.getBuffer("Timer"));
        }

        @Test
        void decayCanBeSwitchedOff() throws Exception {
            YamlConfiguration checks = new YamlConfiguration();
            // Turns decay off entirely.
            checks.loadFromString("buffer:\n  decay:\n    enabled: false\n");
            PlayerData.loadBufferDecayConfig(checks);
            data.setBuffer("Reach", 4);
            advance(60_000);
            data.decayAllActiveBuffers();
            // Even after 60 s idle the value written stays.
            assertEquals(4.0, data.getBuffer("Reach"));
        }
    }

    @Nested
    class ExemptionWindows {
        @Test
        void teleportExemptionEndsAfterItsTicks() {
            // 3 ticks of 50 ms is 150 ms.
            data.setTeleportExemption(3);
            assertTrue(data.isTeleportExempt());
            assertEquals(3, data.getTeleportExemptionTicks());
            // At 149 ms two whole ticks have passed, so one remains.
            advance(2 * 50 + 49);
            assertTrue(data.isTeleportExempt(), "still inside the third tick");
            assertEquals(1, data.getTeleportExemptionTicks());
            // At 150 ms all three are used up.
            advance(1);
            assertFalse(data.isTeleportExempt());
            assertEquals(0, data.getTeleportExemptionTicks());
        }

        @Test
        void zeroTicksEndsAnExemptionAtOnce() {
            data.setTeleportExemption(20);
            // Setting 0 replaces the 20 ticks still running.
            data.setTeleportExemption(0);
            assertFalse(data.isTeleportExempt());
        }

        @Test
        void velocityExemptionEndsAfterItsTicks() {
            // 90 ticks is 4500 ms: still exempt at 4450 and no longer at 4500.
            data.setVelocityExemption(90);
            advance(89 * 50);
            assertTrue(data.isVelocityExempt());
            advance(50);
            assertFalse(data.isVelocityExempt());
        }
    }

    @Nested
    class Violations {
        @Test
        void countPerCheckAndAsRecent() {
            // Each check name keeps its own count, and the count is returned after the increment.
            assertEquals(1, data.incrementCheckViolation("Speed (A)"));
            assertEquals(2, data.incrementCheckViolation("Speed (A)"));
            assertEquals(1, data.incrementCheckViolation("Speed (B)"));
            data.recordViolation();
            // The two violations are 20 s apart.
            advance(20_000);
            data.recordViolation();
            assertEquals(2, data.getRecentViolationCount());
            assertEquals(2, data.getViolationSequence());
            // At 35 s only the one from 15 s ago is still counted.
            advance(15_000);
            assertEquals(1, data.getRecentViolationCount(), "the first is over 30 s old");
        }

        @Test
        void fullResetClearsViolationsButKeepsHistory() {
            data.incrementCheckViolation("Fly");
            data.setBuffer("Fly", 5);
            data.recordViolation();
            data.decrementTrust(0.4);
            data.incrementPunishmentCount();

            // A full reset clears counts, buffers, recent violations and trust, but keeps the
            // violation sequence and the punishment count.
            data.fullReset();

            assertTrue(data.getCheckViolationCounts().isEmpty());
            assertEquals(0.0, data.getBuffer("Fly"));
            assertEquals(0, data.getRecentViolationCount());
            assertEquals(1.0, data.getTrustScore());
            assertEquals(1, data.getViolationSequence(), "the sequence only grows");
            assertEquals(1, data.getPunishmentCount());
            assertEquals(1, data.incrementCheckViolation("Fly"), "counting starts again from zero");
        }
    }
}
