/*
 * Builds a FileStorageConfig for the e-receipt server from JVM system properties, using its own
 * "ereceipt." keys with the same fallback rules as the attachment config. The preview URL key and
 * the preview cache key are the same strings the attachment config reads, so one setting drives
 * both. Nothing is cached; each getConfig call reads the properties again.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

public class EreceiptFileServiceConfig {
    private static final String FILESERVER_HTTP_URL = "ereceipt.url";
    private static final String FILESERVER_AUTH_TYPE = "ereceipt.authtype";
    private static final String FILESERVER_AUTH_USER = "ereceipt.authuser";
    private static final String FILESERVER_AUTH_PASS = "ereceipt.authpass";
    private static final String FILESERVER_CONTAINER = "ereceipt.container";
    private static final String FILESERVER_UPLOADTIMEOUT = "ereceipt.upload.timeout";
    /**
     * Unlike the other keys here, this one uses the "ereceiptServer." prefix, so a property named
     * "ereceipt.maxFileSize" has no effect.
     */
    private static final String FILESERVER_MAXFILESIZE ="ereceiptServer.maxFileSize";

    private static final int DEFAULT_UPLOADTIMEOUT = 60;
    /**
     * Where set, these keys override authuser, authpass and container respectively.
     */
    private static final String FILESERVER_ACCESS_KEY = "ereceipt.accessKey";
    private static final String FILESERVER_SECRET_KEY = "ereceipt.secretKey";
    private static final String FILESERVER_BUCKET = "ereceipt.bucket";

    private static final String FILESERVER_PREVIEW_URL = "yunpan.previewUrl";
    private static final String PREVIEW_CACHE_ENABLE = "filepreview.cache.enable";
    private static final boolean DEFAULT_PREVIEWCACHEENABLE=true;
    /**
     * An unset property gives 60. A non-numeric value throws NumberFormatException instead of
     * falling back.
     */
    private int getUploadTimeout() {
        String s = System.getProperty(FILESERVER_UPLOADTIMEOUT);
        if (s != null)
            return Integer.parseInt(s);
        return DEFAULT_UPLOADTIMEOUT;
    }

    /**
     * An empty or unset property yields true. Otherwise Boolean.parseBoolean applies, so "TRUE"
     * gives true and "1" gives false.
     */
    private boolean getPreviewcacheEnable() {
        String isCacheEnable =System.getProperty(PREVIEW_CACHE_ENABLE);
        if (isCacheEnable!=null&&!"".equals(isCacheEnable)){
            return Boolean.parseBoolean(isCacheEnable);
        }
        return DEFAULT_PREVIEWCACHEENABLE;
    }

    /**
     * Returns the access key if StringUtils.isEmpty reports it as set, else the authuser value,
     * which may be null. The password and container getters resolve the same way.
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
     * The default is 52428800, which is 50 * 1024 * 1024.
     */
    private int getMaxUploadSize() {
        return Integer.parseInt(System.getProperty(FILESERVER_MAXFILESIZE,String.valueOf(50 * 1024 * 1024)));
    }

    /**
     * This is the only mandatory setting. An unset or empty URL throws KDException with
     * fileServerNotConfigured.
     */
    private String getFileServerHttpUrl() {
        String httpUrlPrefix = System.getProperty(FILESERVER_HTTP_URL);
        if (StringUtils.isEmpty(httpUrlPrefix)) {
            throw new KDException(BosErrorCode.fileServerNotConfigured, "server " + httpUrlPrefix + " is required");
        }
        return httpUrlPrefix;
    }


    private String getPreviewUrl() {
        return System.getProperty(FILESERVER_PREVIEW_URL);
    }

    private String getAuthType() {
        return System.getProperty(FILESERVER_AUTH_TYPE);
    }

    public FileStorageConfig getConfig(){
        // getFileServerHttpUrl is the first argument evaluated, so a missing URL fails before any
        // other property is read. The order must match FileStorageConfig's constructor.
        return new FileStorageConfig(getFileServerHttpUrl(),getAuthUserName(),getAuthPassWord(),getContainer(),getAuthType(),getUploadTimeout(),getMaxUploadSize(),getPreviewcacheEnable(),getPreviewUrl());
    }


}
