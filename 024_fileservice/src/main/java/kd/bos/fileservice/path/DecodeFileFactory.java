package kd.bos.fileservice.path;

/**
 * The decoder of attachment paths and cached streams used by the previews.
 */
public class DecodeFileFactory {

    private static final DecodeFileService DEFAULT = new DecodeFileService();

    public static DecodeFileService getDecodeService() {
        return DEFAULT;
    }
}
