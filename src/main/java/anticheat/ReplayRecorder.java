package anticheat;

import com.alpha.novaac.Main;

/**
 * The replay viewer under the name {@code Main} keeps in its {@code replayManager} field; all
 * playback is {@link ReplayManager}'s.
 */
public class ReplayRecorder extends ReplayManager {
    public ReplayRecorder(Main plugin) {
        super(plugin);
    }
}
