package oracle.goldengate.handler.filewriter;

/**
 * Stand-in for the host's file writer path helpers.
 */
public class FWFileUtils {
    /**
     * Joins a directory and a file name with '/', adding the suffix when it is not null.
     */
    public static String buildUnixPath(String dir, String fileName, String suffix) {
        String path = (dir == null || dir.isEmpty()) ? fileName : dir + "/" + fileName;
        return (suffix == null) ? path : path + suffix;
    }
}
