/*
 * Immutable warning record holding a timestamp, a check name, an int vl, info text and a player
 * name, all stored unchanged from the constructor.
 */
package anticheat;

public final class WarnEntry {
    public final long timestamp;
    public final String check;
    public final int vl;
    public final String info;
    public final String playerName;

    public WarnEntry(long timestamp, String check, int vl, String info, String playerName) {
        this.timestamp = timestamp;
        this.check = check;
        this.vl = vl;
        this.info = info;
        this.playerName = playerName;
    }
}
