package kd.bos.fileservice.impl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileUtil;

/**
 * The previews' side of the WPS transfer service (its address in the config's "url"): which files
 * are shown as they are, handing a file over for a preview page, and dropping a preview it cached.
 */
public class YunHomeService {

    /**
     * Kinds a browser shows as they are.
     */
    private static final Set<String> NOT_NEED_DEAL = new HashSet<>(
            Arrays.asList("pdf", "txt", "jpg", "jpeg", "png", "gif", "bmp"));

    private final FileService fileService;

    public YunHomeService(FileService fileService) {
        this.fileService = fileService;
    }

    public static boolean isNotNeedDeal(String ext) {
        return ext != null && NOT_NEED_DEAL.contains(ext.toLowerCase());
    }

    /**
     * {status: notNeedChange, result: the stream} and, for text, its charset.
     */
    public static Map<String, Object> getNotNeedTransferRs(InputStream in, String ext) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), in);
        if ("txt".equalsIgnoreCase(ext)) {
            result.put(PreviewParams.CHARSET.getEnumName(), FileUtil.getFilecharsetNew(in));
        }
        return result;
    }

    /**
     * The id of a temporary cached preview: the last part of its address, without extension or
     * query.
     */
    public static String getIdFromTempCachePreviewUrl(String url) {
        String id = url.substring(url.lastIndexOf('/') + 1);
        int end = id.indexOf('?');
        id = end < 0 ? id : id.substring(0, end);
        end = id.indexOf('.');
        return end < 0 ? id : id.substring(0, end);
    }

    /**
     * Posts the file to the transfer service (api/transfer, with its id) and returns the service's
     * reply: {status, url of the preview page} or {status: error, description}.
     */
    public Map<String, Object> transferPreviewStream(Map<String, String> config, InputStream in, String fileName,
            String id) {
        try {
            Map<String, String> args = new HashMap<>();
            args.put("fileName", fileName);
            args.put("id", id);
            if (fileService.needAuth()) {
                args.put("ticket", fileService.getTicket());
            }
            Map<String, String> reply = HttpFileClient.sendFile(serviceUrl(config) + "api/transfer",
                    AttachmentFileService.getUploadTimeout() * 1000, in, args);
            if (reply == null) {
                return ExceptionUtil.setErrorInfo("transfer timeout: " + fileName);
            }
            return new HashMap<>(reply);
        } catch (Exception e) {
            return ExceptionUtil.setErrorInfo(e.getMessage());
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // nothing left to read
            }
        }
    }

    /**
     * Asks the transfer service to drop the preview it keeps for a path (temp=false) or a temporary
     * preview address (temp=true).
     */
    public void deletePrevieCache(Map<String, String> config, String url, boolean temp) {
        try {
            String id = temp ? getIdFromTempCachePreviewUrl(url) : url;
            HttpURLConnection conn = (HttpURLConnection) new URL(serviceUrl(config) + "api/deleteCache?id="
                    + URLEncoder.encode(id, StandardCharsets.UTF_8.name()) + "&temp=" + temp).openConnection();
            int status = conn.getResponseCode();
            conn.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new KDException(BosErrorCode.previewFailed, "delete preview cache failed: " + status);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.previewFailed, "delete preview cache failed: " + url);
        }
    }

    private static String serviceUrl(Map<String, String> config) {
        String url = config == null ? null : config.get("url");
        if (url == null || url.isEmpty()) {
            throw new KDException(BosErrorCode.previewFailed, "the WPS transfer service url is not configured");
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
