package oracle.goldengate.datasource.conf;

/**
 * Stand-in for the host's property names.
 */
public class PropertyOption {
    public static class Prop {
        /** Prefix of the target metadata provider's keys. */
        public static final String MDP_KEY_PREFIX = "gg.mdp.";
    }
}
