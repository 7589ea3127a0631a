package kd.bos.util;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns the path unchanged; a path that climbs out with ".." is refused.
     */
    public static String checkFileUrl(String path) {
        if (path.contains("..")) {
            throw new KDException(BosErrorCode.systemError, "illegal file path: " + path);
        }
        return path;
    }
}
