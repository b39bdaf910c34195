package anticheat;

/**
 * Extra tolerance, in blocks, granted to one movement tick on the horizontal and vertical axes.
 * Contributions add up; non-positive or non-finite amounts are ignored. The reason only labels a
 * contribution at the call site and is not kept.
 */
public final class Uncertainty {
    private double horizontal;
    private double vertical;

    public double horizontal() { return horizontal; }

    public double vertical() { return vertical; }

    public void addHorizontal(double amount, String reason) {
        // NaN fails amount > 0 and infinity fails isFinite, so neither reaches the sums.
        if (amount > 0 && Double.isFinite(amount)) horizontal += amount;
    }

    public void addVertical(double amount, String reason) {
        if (amount > 0 && Double.isFinite(amount)) vertical += amount;
    }

    /** Axis "vertical" or "y" (any case) goes to the vertical axis, anything else horizontal. */
    public void add(String axis, double amount, String reason) {
        // A null axis goes to the horizontal axis.
        if (axis != null && (axis.equalsIgnoreCase("vertical") || axis.equalsIgnoreCase("y"))) {
            addVertical(amount, reason);
        } else {
            addHorizontal(amount, reason);
        }
    }

    /**
     * The copy takes later contributions apart from this one.
     */
    public Uncertainty copy() {
        Uncertainty copy = new Uncertainty();
        copy.horizontal = horizontal;
        copy.vertical = vertical;
        return copy;
    }
}
