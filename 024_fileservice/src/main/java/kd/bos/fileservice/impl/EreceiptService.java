package kd.bos.fileservice.impl;

/**
 * The e-receipt file service on the file server at ereceipt.url (upload timeout
 * ereceipt.upload.timeout seconds, default 60; preview settings as the attachments').
 */
public class EreceiptService extends AbstractFileService {

    private static final int BUFFER_SIZE = 8 * 1024;

    public EreceiptService() {
        super("ereceipt.url", "yunpan.previewUrl", Integer.parseInt(System.getProperty("ereceipt.upload.timeout", "60")),
                AttachmentFileService.isPreviewcacheEnable(), BUFFER_SIZE);
    }

    /**
     * ereceiptServer.maxFileSize, default 50 MB in bytes, as the storage settings read it.
     */
    @Override
    public int getMaxUploadSize() {
        return Integer.parseInt(System.getProperty("ereceiptServer.maxFileSize", String.valueOf(50 * 1024 * 1024)));
    }
}
