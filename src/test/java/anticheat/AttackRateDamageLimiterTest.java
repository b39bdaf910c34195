/*
 * Feeds evenly spaced attacks into one limiter State and reads the damage multiplier it reports at
 * chosen times, which moves in steps of 0.2. The asserts show a sustained high rate cutting one
 * step after another, a lower rate keeping 1.0, and the fifth setting choosing between stepwise
 * and full recovery.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AttackRateDamageLimiterTest {
    private static final AttackRateDamageLimiter.Settings SMART =
            new AttackRateDamageLimiter.Settings(true, 15, 1250L, 3000L, true, 20.0, 4000L);

    /**
     * Attacks at start, start + interval and so on, up to and including end; 0 to 1800 at 40 ms is
     * 46 attacks.
     */
    private static void attack(AttackRateDamageLimiter.State state, long start, long end, long interval,
                               AttackRateDamageLimiter.Settings settings) {
        for (long t = start; t <= end; t += interval) state.attack(t, settings);
    }

    @Test
    void attacksAboveTheRateLoseOneDamageStepPerSustainPeriod() {
        AttackRateDamageLimiter.State state = new AttackRateDamageLimiter.State();
        // 25 attacks a second: over 15 from t = 600 ms, first step at 1880 ms, second at 3160 ms
        attack(state, 0, 1800, 40, SMART);
        assertEquals(1.0, state.multiplier(1800, SMART), 1e-9);
        attack(state, 1840, 2000, 40, SMART);
        assertEquals(0.8, state.multiplier(2000, SMART), 1e-9);
        attack(state, 2040, 3200, 40, SMART);
        assertEquals(0.6, state.multiplier(3200, SMART), 1e-9);
    }

    @Test
    void attacksWithinTheRateKeepFullDamage() {
        // At 70 ms apart, about 14 attacks a second, the multiplier stays 1.0 across ten seconds.
        AttackRateDamageLimiter.State state = new AttackRateDamageLimiter.State();
        attack(state, 0, 10_000, 70, SMART);
        assertEquals(1.0, state.multiplier(10_000, SMART), 1e-9);
    }

    @Test
    void damageRecoversStepByStepInSmartModeAndAtOnceOtherwise() {
        AttackRateDamageLimiter.Settings plain =
                new AttackRateDamageLimiter.Settings(true, 15, 1250L, 3000L, false, 20.0, 4000L);
        AttackRateDamageLimiter.State smart = new AttackRateDamageLimiter.State();
        AttackRateDamageLimiter.State other = new AttackRateDamageLimiter.State();
        attack(smart, 0, 3200, 40, SMART);
        attack(other, 0, 3200, 40, plain);
        // After attacks stop at 3200, smart mode climbs one step per 3000 ms (0.8 at 6200, 1.0 at
        // 9200); plain mode is already back to 1.0 at 6200.
        assertEquals(0.6, smart.multiplier(3200, SMART), 1e-9);
        assertEquals(0.8, smart.multiplier(6200, SMART), 1e-9);
        assertEquals(1.0, smart.multiplier(9200, SMART), 1e-9);
        assertEquals(1.0, other.multiplier(6200, plain), 1e-9);
    }
}
