package kd.bos.fileservice.extension;

/**
 * The file service extension used when a file service names none: every hook leaves its input as
 * it is.
 */
public class FileServiceExtFactory {

    private static final FileServiceExt DEFAULT = new FileServiceExt() {
    };

    public static FileServiceExt getDefaultFileServiceExt() {
        return DEFAULT;
    }
}
