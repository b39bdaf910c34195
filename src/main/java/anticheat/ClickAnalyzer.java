/*
 * Turns a stream of click timestamps into statistics about the gaps between clicks, and scores
 * those statistics for machine-like regularity. recordClick keeps the previous timestamp and a
 * rolling window of recent gaps. Once the window is large enough, computeFeatures derives
 * dispersion, shape, bucket entropy, lagged correlation and burst measures from it. The results
 * come back as an immutable ClickFeatures, whose check methods apply fixed thresholds. State lives
 * in the instance, so clicks from different sources fed to one analyzer would mix into one window.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Click pattern analyzer using statistical methods.
 */
public class ClickAnalyzer {

    /**
     * The window keeps at most the 40 most recent gaps, and features are first computed at 20
     * gaps.
     */
    private static final int maxHistory = 40;
    private static final int minSampleCount = 20;
    /**
     * A gap of exactly 2000 ms neither triggers the reset (which needs greater than) nor is
     * recorded (which needs less than), so that click only moves lastClickTime.
     */
    private static final long sessionGapMs = 2000;
    private static final double burstThresholdMs = 40.0;

    private final Deque<Long> delays = new ArrayDeque<>();
    /**
     * Zero means no previous click, so a genuine timestamp of 0 is indistinguishable from a fresh
     * start.
     */
    private long lastClickTime = 0;

    /**
     * Returns the invalid empty result until the window holds 20 gaps, and also on any click whose
     * gap is dropped.
     */
    public ClickFeatures recordClick(long timestamp) {
        ClickFeatures features = ClickFeatures.empty();

        // For example, a previous click at 1000 and this one at 3500 give a gap of 2500, so the
        // window is cleared and no delay is recorded. Because reset also zeroes lastClickTime, the
        // block below is skipped and 3500 becomes the new starting point.
        if (lastClickTime > 0 && (timestamp - lastClickTime) > sessionGapMs) {
            reset();
        }

        if (lastClickTime > 0) {
            long delay = timestamp - lastClickTime;
            // Duplicate or out-of-order timestamps give a delay of zero or less and are discarded,
            // yet still replace lastClickTime below.
            if (delay > 0 && delay < sessionGapMs) {
                delays.addLast(delay);
                while (delays.size() > maxHistory) {
                    delays.removeFirst();
                }

                if (delays.size() >= minSampleCount) {
                    features = computeFeatures();
                }
            }
        }

        // Runs on every path, including resets and discarded gaps.
        lastClickTime = timestamp;
        return features;
    }

    private ClickFeatures computeFeatures() {
        double[] array = new double[delays.size()];
        int idx = 0;
        for (long d : delays) {
            array[idx++] = d;
        }

        int n = array.length;

        // These are population statistics: sums are divided by n, not n - 1.
        double mean = 0.0;
        for (int i = 0; i < n; i++) {
            mean += array[i];
        }
        mean /= n;

        double variance = 0.0;
        for (int i = 0; i < n; i++) {
            double diff = array[i] - mean;
            variance += diff * diff;
        }
        variance /= n;
        double stdDev = Math.sqrt(variance);

        // For delays 90 and 110, the mean is 100 and stdDev is 10, so cv is 0.1.
        double cv = (mean > 0) ? stdDev / mean : 0.0;

        double moment3 = 0.0, moment4 = 0.0;
        for (int i = 0; i < n; i++) {
            double diff = array[i] - mean;
            double diff2 = diff * diff;
            moment3 += diff2 * diff;
            moment4 += diff2 * diff2;
        }
        moment3 /= n;
        moment4 /= n;

        double stdDev3 = stdDev * stdDev * stdDev;
        // Near-constant windows would divide by almost zero, so skewness falls back to 0.
        double skewness = (variance > 1e-9 && stdDev3 > 1e-12) ? moment3 / stdDev3 : 0.0;
        // Excess kurtosis subtracts 3, so normal-shaped delays score near 0 and an evenly spread
        // (uniform) range scores about -1.2.
        double kurtosis = (variance > 1e-9) ? (moment4 / (variance * variance)) - 3.0 : 0.0;

        // Counts delays within 4 ms of the mean; the result becomes equalDelayRatio.
        int sameCount = 0;
        for (int i = 0; i < n; i++) {
            if (Math.abs(array[i] - mean) < 4.0) {
                sameCount++;
            }
        }
        double repeatRatio = (double) sameCount / n;

        double entropy = computeEntropy(array, n);

        double periodicity = computePeriodicity(array, mean, n);

        double burstRatio = computeBurstRatio(array, n);

        return new ClickFeatures(cv, kurtosis, skewness, repeatRatio, entropy, periodicity, burstRatio, n);
    }

    /**
     * Each run of two or more consecutive delays under 40 ms counts once, whatever its length, and
     * the count is divided by all delays. For 30, 20, 35, 100, 10, the run of three counts 1 and
     * the lone 10 does not, giving 1/5 = 0.2.
     */
    private double computeBurstRatio(double[] array, int n) {
        int burstCount = 0;

        int i = 0;
        while (i < n) {
            if (array[i] < burstThresholdMs) {
                int start = i;
                i++;
                while (i < n && array[i] < burstThresholdMs) {
                    i++;
                }
                int sequenceLength = i - start;
                if (sequenceLength >= 2) {
                    burstCount++;
                }
            } else {
                i++;
            }
        }

        return n > 0 ? (double) burstCount / n : 0.0;
    }

    /**
     * Divides each lagged covariance sum by the whole-window sum of squared deviations, and
     * returns the largest absolute value. Lags run from 2 to n/3, so lag 1 is never tested; for n
     * = 20, the lags are 2 to 6.
     */
    private double computePeriodicity(double[] array, double mean, int n) {
        double maxCorr = 0.0;

        double variance = 0.0;
        for (int i = 0; i < n; i++) {
            double diff = array[i] - mean;
            variance += diff * diff;
        }

        // Guards against dividing by a near-zero total when all delays are almost equal.
        if (variance < 1e-6) {
            return 0.0;
        }

        for (int lag = 2; lag <= n / 3; lag++) {
            double covariance = 0.0;
            for (int i = lag; i < n; i++) {
                covariance += (array[i] - mean) * (array[i - lag] - mean);
            }
            double correlation = Math.abs(covariance / variance);
            if (correlation > maxCorr) {
                maxCorr = correlation;
            }
        }

        return maxCorr;
    }

    /**
     * Computes Shannon entropy in bits over 8 ms buckets: delays 0–7 fall in bucket 0, 8–15 in
     * bucket 1, and so on. One occupied bucket gives 0, and two equally filled buckets give 1 bit.
     */
    private double computeEntropy(double[] array, int n) {
        int bucketSize = 8;
        Map<Integer, Integer> buckets = new HashMap<>();

        for (double ms : array) {
            int bucket = (int)(ms / bucketSize);
            buckets.merge(bucket, 1, Integer::sum);
        }

        double entropy = 0.0;
        for (int count : buckets.values()) {
            double probability = (double) count / n;
            entropy -= probability * (Math.log(probability) / Math.log(2.0));
        }

        return entropy;
    }

    /**
     * Also called automatically when a gap exceeds sessionGapMs.
     */
    public void reset() {
        delays.clear();
        lastClickTime = 0;
    }

    /**
     * Only empty() produces valid == false, with every statistic zeroed.
     */
    public static final class ClickFeatures {
        public final double coefficientOfVariation;
        public final double kurtosis;
        public final double skewness;
        public final double equalDelayRatio;
        public final double entropy;
        public final double periodicity;
        public final double burstRatio;
        public final int sampleSize;
        public final boolean valid;

        private ClickFeatures(double cv, double kurt, double skew, double equalRatio, 
                             double entropy, double periodicity, double burstRatio, int size) {
            this.coefficientOfVariation = cv;
            this.kurtosis = kurt;
            this.skewness = skew;
            this.equalDelayRatio = equalRatio;
            this.entropy = entropy;
            this.periodicity = periodicity;
            this.burstRatio = burstRatio;
            this.sampleSize = size;
            this.valid = true;
        }

        private ClickFeatures() {
            this.coefficientOfVariation = 0.0;
            this.kurtosis = 0.0;
            this.skewness = 0.0;
            this.equalDelayRatio = 0.0;
            this.entropy = 0.0;
            this.periodicity = 0.0;
            this.burstRatio = 0.0;
            this.sampleSize = 0;
            this.valid = false;
        }

        public static ClickFeatures empty() {
            return new ClickFeatures();
        }

        // Suspicious click pattern check
        public boolean isSuspicious() {
            // Features are computed from 20 gaps on, but window sizes 20 to 27 are never flagged
            // here.
            if (!valid || sampleSize < 28) {
                return false;
            }

            // Scoring system
            int score = 0;

            // Each single test below adds one point, while the two combined shape tests add two
            // points each.
            if (coefficientOfVariation < 0.12) {
                score++;
            }

            if (equalDelayRatio > 0.55) {
                score++;
            }

            if (entropy < 1.6) {
                score++;
            }

            if (kurtosis > 3.5) {
                score++;
            }

            // Both two-point rules can fire together. For example, kurtosis -1.0, skewness 0.1 and
            // cv 0.2 score 4 from these rules alone.
            if (kurtosis < -0.85 && coefficientOfVariation > 0.08 && coefficientOfVariation < 0.35) {
                score += 2;
            }

            if (Math.abs(skewness) < 0.18 && kurtosis < -0.6 && coefficientOfVariation < 0.28) {
                score += 2;
            }

            if (periodicity > 0.75) {
                score++;
            }

            if (burstRatio > 0.12) {
                score++;
            }

            // Require at least 3 suspicion points to flag
            return score >= 3;
        }

        /**
         * Needing cv above 0.12 picks timing that varies but repeats at some lag, unlike the
         * low-cv test in isSuspicious.
         */
        public boolean isCyclicPattern() {
            if (!valid) return false;
            if (sampleSize < 28) return false;

            return periodicity > 0.8 && coefficientOfVariation > 0.12;
        }

        public boolean hasBurstPattern() {
            if (!valid) return false;
            if (sampleSize < 28) return false;

            return burstRatio > 0.18;
        }

        public boolean isSyntheticRandomizer() {
            if (!valid) return false;
            if (sampleSize < 28) return false;

            // Flat-topped, symmetric delay spreads with moderate variation match the uniform-like
            // shape that the excess-kurtosis threshold targets.
            return kurtosis < -0.85 && Math.abs(skewness) < 0.25 &&
                   coefficientOfVariation > 0.08 && coefficientOfVariation < 0.4;
        }

        /**
         * The decoded text is used as a format string with eight arguments in the listed order. A
         * conversion that does not match an argument's type makes String.format throw at runtime.
         */
        public String describe() {
            String encoded = "nLo9Ba0JFDNWxEgrbHeS3c2za0vjQlBoU4EPPzgvxqGeoSJXtQIJZxCPWDdsONiDhuhuFrpBByUT3VQ2fHeS3c2za1r9VVQhS4oTa35q2c7asQ==";
            String fmt = new String(decrypt(encoded), StandardCharsets.UTF_8);

            return String.format(
                fmt,
                coefficientOfVariation,
                kurtosis,
                skewness,
                equalDelayRatio,
                entropy,
                periodicity,
                burstRatio,
                sampleSize
            );
        }

        /**
         * Base64-decodes the input, then XORs each byte with the key byte at i % 16, so the
         * 16-byte key repeats across longer input.
         */
        private static byte[] decrypt(String b64) {
            byte[] encrypted = Base64.getDecoder().decode(b64);
            byte[] key = {
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
            };

            byte[] result = new byte[encrypted.length];
            for (int i = 0; i < encrypted.length; i++) {
                result[i] = (byte)(encrypted[i] ^ key[i % key.length]);
            }
            return result;
        }
    }
}
