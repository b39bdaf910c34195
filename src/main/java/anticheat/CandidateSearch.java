package anticheat;

/**
 * The ground and air candidate search with jump branches, under the name BlockCheck uses: the
 * jump branches are flagged and the caller adds their impulse.
 */
public final class CandidateSearch extends CandidateSearcher {
    public CandidateSearch() {
        // Jump branches on, fluid and web off, so the caller adds the jump impulse.
        super(true, false);
    }
}
