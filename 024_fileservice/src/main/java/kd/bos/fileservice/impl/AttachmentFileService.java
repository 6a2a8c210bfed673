package kd.bos.fileservice.impl;

/**
 * The attachment file service on the file server at attachmentServer.url (upload timeout
 * attachmentServer.upload.timeout seconds, default 60; previews cached unless
 * filepreview.cache.enable is false; converter at yunpan.previewUrl).
 */
public class AttachmentFileService extends AbstractFileService {

    private static final int BUFFER_SIZE = 8 * 1024;

    public AttachmentFileService() {
        super("attachmentServer.url", "yunpan.previewUrl", getUploadTimeout(), isPreviewcacheEnable(), BUFFER_SIZE);
    }

    public static int getUploadTimeout() {
        return Integer.parseInt(System.getProperty("attachmentServer.upload.timeout", "60"));
    }

    public static boolean isPreviewcacheEnable() {
        String enable = System.getProperty("filepreview.cache.enable");
        return enable == null || enable.isEmpty() || Boolean.parseBoolean(enable);
    }

    /**
     * attachmentServer.maxFileSize, default 50 MB in bytes, as the storage settings read it.
     */
    @Override
    public int getMaxUploadSize() {
        return Integer.parseInt(System.getProperty("attachmentServer.maxFileSize", String.valueOf(50 * 1024 * 1024)));
    }
}
