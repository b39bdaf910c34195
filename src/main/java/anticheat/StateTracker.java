/*
 * Immutable per-tick record that compares a client-reported position with a predicted one. It also
 * holds offsets, horizontal and vertical uncertainty, a Domain, a deviation and alert strings.
 * from builds one from a PredictionContext and fills in zeros where the context or its input is
 * missing.
 */
package anticheat;

public final class StateTracker {
    public final int tickIndex;
    public final long timestampPacket;
    public final double clientX;
    public final double clientY;
    public final double clientZ;
    public final double predictedX;
    public final double predictedY;
    public final double predictedZ;
    public final double offsetX;
    public final double offsetY;
    public final double offsetZ;
    public final double uncertaintyHorizontal;
    public final double uncertaintyVertical;
    /**
     * Never null: a null argument is stored as Domain.NONE.
     */
    public final Domain unprotectedDomain;
    public final double deviation;
    /**
     * The argument is cloned on the way in, and null becomes an empty array. The field still
     * exposes the stored array itself, so its elements can be overwritten by callers.
     */
    public final String[] alerts;

    public StateTracker(int tickIndex, long timestampPacket, double clientX, double clientY, double clientZ, double predictedX, double predictedY, double predictedZ, double offsetX, double offsetY, double offsetZ, double uncertaintyHorizontal, double uncertaintyVertical, Domain unprotectedDomain, double deviation, String[] alerts) {
        this.tickIndex = tickIndex;
        this.timestampPacket = timestampPacket;
        this.clientX = clientX;
        this.clientY = clientY;
        this.clientZ = clientZ;
        this.predictedX = predictedX;
        this.predictedY = predictedY;
        this.predictedZ = predictedZ;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.uncertaintyHorizontal = uncertaintyHorizontal;
        this.uncertaintyVertical = uncertaintyVertical;
        this.unprotectedDomain = unprotectedDomain == null ? Domain.NONE : unprotectedDomain;
        this.deviation = deviation;
        this.alerts = alerts == null ? new String[0] : alerts.clone();
    }

    /**
     * A null context yields an all-zero record with Domain.NONE and no alerts. A context with null
     * input gets zero timestamp and client coordinates. Predicted values still come from
     * ctx.after() and ctx.uncertainty(), which are read without null checks. Alerts are always
     * empty in records built here.
     */
    public static StateTracker from(PredictionContext ctx) {
        if (ctx == null) {
            return new StateTracker(0, 0L, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Domain.NONE, 0.0, new String[0]);
        }
        long timestamp = ctx.input() == null ? 0L : ctx.input().timestampPacket();
        double inputX = ctx.input() == null ? 0.0 : ctx.input().x();
        int pad = 0 - 16;
        double clientX = inputX;
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 40 * 40 - 1600;
        } else {
            int probe1 = 62 % 4 - 2;
        }
        double clientY = ctx.input() == null ? 0.0 : ctx.input().y();
        double clientZ = ctx.input() == null ? 0.0 : ctx.input().z();
        return new StateTracker(
                ctx.tickIndex(), timestamp, clientX, clientY, clientZ,
                ctx.after().x, ctx.after().y, ctx.after().z, ctx.offsetX(), ctx.offsetY(), ctx.offsetZ(),
                ctx.uncertainty().horizontal(), ctx.uncertainty().vertical(), ctx.unprotectedDomain(), ctx.deviation(), new String[0]
        );
    }
}
