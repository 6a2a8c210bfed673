package kd.bos.fileservice.impl;

/**
 * The image file service on the file server at imageServer.url (upload timeout
 * imageServer.upload.timeout seconds, default 60).
 */
public class ImageFileService extends AbstractFileService {

    public ImageFileService() {
        super("imageServer.url", Integer.parseInt(System.getProperty("imageServer.upload.timeout", "60")));
    }

    /**
     * imageServer.maxFileSize, default 50 MB in bytes, as the storage settings read it.
     */
    @Override
    public int getMaxUploadSize() {
        return Integer.parseInt(System.getProperty("imageServer.maxFileSize", String.valueOf(50 * 1024 * 1024)));
    }
}
