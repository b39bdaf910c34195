/*
 * Holds a read-only record of one movement prediction check: the move input, history snapshots
 * from before and after it, the client-reported and predicted deltas, offsets, uncertainty, and
 * the deviation and tolerance that came out of it. Values reach it only through the nested
 * Builder, and the private constructor reads them all once when build() runs. Snapshot and
 * uncertainty getters hand out copy() results. The Ref accessors skip copying and return the
 * stored snapshot itself.
 */
package anticheat;

/*
 * Diagnostic view of one prediction check: the input, history snapshots,
 * client and predicted movement, offsets and the resulting deviation.
 */
public final class PredictionContext {
    /**
     * Stored as passed, with no copy and no null substitute, so input() can return null and shares
     * the caller's object.
     */
    private final MoveInput input;
    private final HistorySnapshot beforeSnapshot;
    private final HistorySnapshot afterSnapshot;

    private final double clientDx;
    private final double clientDy;
    private final double clientDz;
    private final double predictedDx;
    private final double predictedDy;
    private final double predictedDz;
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;

    private final Uncertainty uncertainty;
    private final boolean worldKnown;
    private final Domain unprotectedDomain;
    private final int transactionConfirmed;
    private final int tickIndex;
    private final double deviation;
    private final double toleranceUsed;

    /**
     * Null snapshots and a null uncertainty become freshly constructed defaults, so the other
     * getters never see null for those three. Non-null ones are stored as whatever copy() returns
     * rather than the builder's reference.
     */
    private PredictionContext(Builder builder) {
        this.input = builder.input;
        this.beforeSnapshot = builder.before == null ? new HistorySnapshot() : builder.before.copy();
        this.afterSnapshot = builder.after == null ? new HistorySnapshot() : builder.after.copy();

        this.clientDx = builder.clientDx;
        this.clientDy = builder.clientDy;
        this.clientDz = builder.clientDz;
        this.predictedDx = builder.predictedDx;
        this.predictedDy = builder.predictedDy;
        this.predictedDz = builder.predictedDz;
        this.offsetX = builder.offsetX;
        this.offsetY = builder.offsetY;
        this.offsetZ = builder.offsetZ;

        this.uncertainty = builder.uncertainty == null ? new Uncertainty() : builder.uncertainty.copy();
        this.worldKnown = builder.worldKnown;
        // A null domain can arrive through unprotectedDomain(null) or through fromResult when the
        // result reports null; either way the context stores Domain.NONE instead.
        this.unprotectedDomain = builder.unprotectedDomain == null ? Domain.NONE : builder.unprotectedDomain;
        this.transactionConfirmed = builder.transactionConfirmed;
        this.tickIndex = builder.tickIndex;
        this.deviation = builder.deviation;
        this.toleranceUsed = builder.toleranceUsed;
    }

    public MoveInput input() {
        return input;
    }

    /**
     * copy() runs on every call, so reading a snapshot in a loop pays that cost each time;
     * beforeRef() avoids it at the price of sharing the stored instance.
     */
    public HistorySnapshot before() {
        return beforeSnapshot.copy();
    }

    /**
     * Returns the stored snapshot directly. Callers must not mutate or escape
     * the resulting history reference. Use before() for an independent defensive copy.
     */
    public HistorySnapshot beforeRef() {
        return beforeSnapshot;
    }

    public HistorySnapshot after() {
        return afterSnapshot.copy();
    }

    /**
     * Returns the stored snapshot directly. Callers must not mutate or escape
     * the resulting history reference. Use after() for an independent defensive copy.
     */
    public HistorySnapshot afterRef() {
        return afterSnapshot;
    }

    public double clientDx() {
        return clientDx;
    }

    public double clientDy() {
        return clientDy;
    }

    public double clientDz() {
        return clientDz;
    }

    public double predictedDx() {
        return predictedDx;
    }

    public double predictedDy() {
        return predictedDy;
    }

    public double predictedDz() {
        return predictedDz;
    }

    public double offsetX() {
        return offsetX;
    }

    public double offsetY() {
        return offsetY;
    }

    public double offsetZ() {
        return offsetZ;
    }

    /**
     * There is no reference accessor for uncertainty, so each call returns a new copy() result.
     */
    public Uncertainty uncertainty() {
        return uncertainty.copy();
    }

    public boolean worldKnown() {
        return worldKnown;
    }

    public Domain unprotectedDomain() {
        return unprotectedDomain;
    }

    public int transactionConfirmed() {
        return transactionConfirmed;
    }

    public int tickIndex() {
        return tickIndex;
    }

    public double deviation() {
        return deviation;
    }

    public double toleranceUsed() {
        return toleranceUsed;
    }

    /**
     * Each call returns a separate builder with worldKnown set to true, unprotectedDomain set to
     * Domain.NONE, all numbers at zero and all object fields null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private MoveInput input;
        private HistorySnapshot before;
        private HistorySnapshot after;
        private double clientDx;
        private double clientDy;
        private double clientDz;
        private double predictedDx;
        private double predictedDy;
        private double predictedDz;
        private double offsetX;
        private double offsetY;
        private double offsetZ;
        private Uncertainty uncertainty;
        /**
         * This default means a context built without fromResult or an explicit worldKnown(false)
         * reports the world as known.
         */
        private boolean worldKnown = true;
        private Domain unprotectedDomain = Domain.NONE;
        private int transactionConfirmed;
        private int tickIndex;
        private double deviation;
        private double toleranceUsed;

        public Builder input(MoveInput input) {
            this.input = input;
            return this;
        }

        public Builder before(HistorySnapshot before) {
            this.before = before;
            return this;
        }

        public Builder after(HistorySnapshot after) {
            this.after = after;
            return this;
        }

        public Builder clientDelta(double dx, double dy, double dz) {
            this.clientDx = dx;
            this.clientDy = dy;
            this.clientDz = dz;
            return this;
        }

        /**
         * fromResult also writes these three fields, so whichever of the two calls comes last
         * decides the predicted delta.
         */
        public Builder predictedDelta(double dx, double dy, double dz) {
            this.predictedDx = dx;
            this.predictedDy = dy;
            this.predictedDz = dz;
            return this;
        }

        public Builder offset(double ox, double oy, double oz) {
            this.offsetX = ox;
            this.offsetY = oy;
            this.offsetZ = oz;
            return this;
        }

        public Builder uncertainty(Uncertainty uncertainty) {
            this.uncertainty = uncertainty;
            return this;
        }

        public Builder worldKnown(boolean worldKnown) {
            this.worldKnown = worldKnown;
            return this;
        }

        public Builder unprotectedDomain(Domain unprotectedDomain) {
            this.unprotectedDomain = unprotectedDomain;
            return this;
        }

        public Builder transactionConfirmed(int transactionConfirmed) {
            this.transactionConfirmed = transactionConfirmed;
            return this;
        }

        public Builder tickIndex(int tickIndex) {
            this.tickIndex = tickIndex;
            return this;
        }

        public Builder deviation(double deviation) {
            this.deviation = deviation;
            return this;
        }

        public Builder toleranceUsed(double toleranceUsed) {
            this.toleranceUsed = toleranceUsed;
            return this;
        }

        /**
         * A null result changes nothing. Otherwise seven fields are overwritten: deviation,
         * toleranceUsed, worldKnown, unprotectedDomain and the predicted delta. Client delta,
         * offsets, snapshots, uncertainty, input, tick index and transaction count are left alone.
         * The order of setter calls matters: for example, deviation(0.5) followed by fromResult(r)
         * keeps r.deviation(), while the reverse order keeps 0.5.
         */
        public Builder fromResult(DeviationResult result) {
            if (result == null) {
                return this;
            }
            this.deviation = result.deviation();
            this.toleranceUsed = result.toleranceUsed();
            this.worldKnown = result.worldKnown();
            this.unprotectedDomain = result.unprotectedDomain();
            this.predictedDx = result.predictedDx();
            this.predictedDy = result.predictedDy();
            this.predictedDz = result.predictedDz();
            return this;
        }

        /**
         * The builder is not reset, so it can be built again. Each build copies the snapshots and
         * uncertainty that are set at that moment, so later builds can differ if the builder is
         * changed in between.
         */
        public PredictionContext build() {
            return new PredictionContext(this);
        }
    }
}
