package nl.norlavo.wisp.ui;

// Progress callback: a count done and a count needed.
public interface ProgressListener {
    /**
     * This interface enforces no relation between the two counts.
     */
    void onProgress(long boutsDone, long roundsNeeded);
}
