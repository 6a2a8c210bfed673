/*
 * Holds storage settings that never change after construction. The constructor takes all nine
 * values without checks, and each getter returns its value unchanged, so nulls and defaults come
 * from the builder, such as ImageFileServiceConfig.
 */
package kd.bos.filestorage.spi;

/**
 * Settings of a file storage: its server address, credentials, container (bucket), auth type,
 * upload timeout (seconds), largest upload (bytes), whether previews are cached and the preview
 * converter's address.
 */
public class FileStorageConfig {

    private final String fileServerHttpUrl;
    /**
     * As ImageFileServiceConfig fills it, this is the access key when one is set, else the auth
     * user, and it may be null.
     */
    private final String authUserName;
    private final String authPassWord;
    /**
     * ImageFileServiceConfig passes the bucket when one is set, else the container.
     */
    private final String container;
    private final String authType;
    private final int uploadTimeout;
    /**
     * Being an int, it can be at most Integer.MAX_VALUE bytes, just under 2 GB.
     */
    private final int maxUploadSize;
    private final boolean previewCacheEnable;
    /**
     * This may be null when yunpan.previewUrl is unset.
     */
    private final String previewUrl;

    /**
     * Several String parameters sit side by side, so swapping two of them, such as user and
     * password, still compiles.
     */
    public FileStorageConfig(String fileServerHttpUrl, String authUserName, String authPassWord, String container,
            String authType, int uploadTimeout, int maxUploadSize, boolean previewCacheEnable, String previewUrl) {
        this.fileServerHttpUrl = fileServerHttpUrl;
        this.authUserName = authUserName;
        this.authPassWord = authPassWord;
        this.container = container;
        this.authType = authType;
        this.uploadTimeout = uploadTimeout;
        this.maxUploadSize = maxUploadSize;
        this.previewCacheEnable = previewCacheEnable;
        this.previewUrl = previewUrl;
    }

    public String getFileServerHttpUrl() {
        return fileServerHttpUrl;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public String getAuthPassWord() {
        return authPassWord;
    }

    public String getContainer() {
        return container;
    }

    public String getAuthType() {
        return authType;
    }

    public int getUploadTimeout() {
        return uploadTimeout;
    }

    public int getMaxUploadSize() {
        return maxUploadSize;
    }

    public boolean isPreviewCacheEnable() {
        return previewCacheEnable;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
