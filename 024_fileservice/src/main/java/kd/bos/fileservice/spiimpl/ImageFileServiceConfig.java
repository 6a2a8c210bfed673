/*
 * Each private getter reads one system property when getConfig calls it, and getConfig passes
 * their results straight into the FileStorageConfig constructor. For credentials and container,
 * imageServer.accessKey, imageServer.secretKey and imageServer.bucket win over
 * imageServer.authuser, imageServer.authpass and imageServer.container whenever they are
 * non-empty. The server URL is the only required setting. The preview URL comes from
 * yunpan.previewUrl, not from an imageServer.* key.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

/**
 * Builds a FileStorageConfig from imageServer.* system properties, reading each one again on
 * every getConfig call.
 */
public class ImageFileServiceConfig {
    private static final String FILESERVER_HTTP_URL = "imageServer.url";
    private static final String FILESERVER_AUTH_TYPE = "imageServer.authtype";
    private static final String FILESERVER_AUTH_USER = "imageServer.authuser";
    private static final String FILESERVER_AUTH_PASS = "imageServer.authpass";
    private static final String FILESERVER_CONTAINER = "imageServer.container";
    private static final String FILESERVER_UPLOADTIMEOUT = "imageServer.upload.timeout";
    private static final String FILESERVER_MAXFILESIZE ="imageServer.maxFileSize";
    private static final String FILESERVER_ACCESS_KEY = "imageServer.accessKey";
    private static final String FILESERVER_SECRET_KEY = "imageServer.secretKey";
    private static final String FILESERVER_BUCKET = "imageServer.bucket";
    private static final int DEFAULT_UPLOADTIMEOUT = 60;
    private static final String FILESERVER_PREVIEW_URL = "yunpan.previewUrl";
    private static final String PREVIEW_CACHE_ENABLE = "filepreview.cache.enable";
    private static final boolean DEFAULT_PREVIEWCACHEENABLE=true;
    /**
     * An unset property gives 60, but a non-numeric value makes Integer.parseInt throw
     * NumberFormatException out of getConfig.
     */
    private int getUploadTimeout() {
        String s = System.getProperty(FILESERVER_UPLOADTIMEOUT);
        if (s != null)
            return Integer.parseInt(s);
        return DEFAULT_UPLOADTIMEOUT;
    }

    /**
     * Unset or empty gives true; Boolean.parseBoolean turns anything but "true" in any case into
     * false, so "yes" or "1" disable the cache.
     */
    private boolean getPreviewcacheEnable() {
        String isCacheEnable =System.getProperty(PREVIEW_CACHE_ENABLE);
        if (isCacheEnable!=null&&!"".equals(isCacheEnable)){
            return Boolean.parseBoolean(isCacheEnable);
        }
        return DEFAULT_PREVIEWCACHEENABLE;
    }

    /**
     * The fallback property may itself be unset, so the user name can be null.
     */
    private String getAuthUserName() {
        String accessKey = System.getProperty(FILESERVER_ACCESS_KEY);
        return StringUtils.isEmpty(accessKey) ? System.getProperty(FILESERVER_AUTH_USER) : accessKey;
    }

    private String getAuthPassWord() {
        String secretKey = System.getProperty(FILESERVER_SECRET_KEY);
        return StringUtils.isEmpty(secretKey) ? System.getProperty(FILESERVER_AUTH_PASS) : secretKey;
    }

    private String getContainer() {
        String bucket = System.getProperty(FILESERVER_BUCKET);
        return StringUtils.isEmpty(bucket) ? System.getProperty(FILESERVER_CONTAINER) : bucket;
    }

    /**
     * The default is 52428800 bytes, and a value beyond Integer.MAX_VALUE or one that is not a
     * number throws NumberFormatException.
     */
    private int getMaxUploadSize() {
        return Integer.parseInt(System.getProperty(FILESERVER_MAXFILESIZE,String.valueOf(50 * 1024 * 1024)));
    }

    private String getFileServerHttpUrl() {
        String httpUrlPrefix = System.getProperty(FILESERVER_HTTP_URL);
        if (StringUtils.isEmpty(httpUrlPrefix)) {
            throw new KDException(BosErrorCode.fileServerNotConfigured, "server " + httpUrlPrefix + " is required");
        }
        return httpUrlPrefix;
    }

    private String getAuthType() {
        return System.getProperty(FILESERVER_AUTH_TYPE);
    }

    private String getPreviewUrl() {
        return System.getProperty(FILESERVER_PREVIEW_URL);
    }

    /**
     * Java evaluates these arguments left to right, so a missing server URL throws before any
     * other property is read.
     */
    public FileStorageConfig getConfig(){
        return new FileStorageConfig(getFileServerHttpUrl(),getAuthUserName(),getAuthPassWord(),getContainer(),getAuthType(),getUploadTimeout(),getMaxUploadSize(),getPreviewcacheEnable(),getPreviewUrl());
    }

}
