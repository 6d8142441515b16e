package oracle.goldengate.datasource;

/**
 * Stand-in for the host's data source type: only its status codes are used.
 */
public interface GGDataSource {
    enum Status {
        OK, ABEND
    }
}
