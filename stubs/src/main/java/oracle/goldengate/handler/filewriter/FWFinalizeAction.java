package oracle.goldengate.handler.filewriter;

/**
 * Stand-in for the host's file writer finalize actions; only none is used here.
 */
public enum FWFinalizeAction {
    ACTION_NONE("none");

    private final String action;

    FWFinalizeAction(String action) {
        this.action = action;
    }

    public boolean compareAction(String action) {
        return this.action.equalsIgnoreCase(action);
    }
}
