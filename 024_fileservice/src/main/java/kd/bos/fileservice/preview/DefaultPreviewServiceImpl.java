/*
 * Builds preview results for attachments as maps keyed by PreviewParams names, holding a STATUS
 * plus a RESULT that is a raw stream, an Excel preview map or error info. preview() hands back
 * file types that need no conversion as they are; otherwise, when caching is on, it asks the file
 * server for a cached preview, and failing that it calls getYunPanCovertRs. That method calls
 * yunPanConvert to fetch a converted stream over HTTP from the yunpan preview address. When
 * caching is on and the path is not temporary, saveAndPreview writes the stream to disk, uploads
 * it through upload() and serves the local copy. init must run before any other method, and the
 * WPS variants hand conversion to YunHomeService.
 */
package kd.bos.fileservice.preview;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.excelpreview.ExcelPreviewFactory;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.FileServiceVersion;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.fileservice.impl.YunHomeService;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.HeaderUtil;
import kd.bos.fileservice.utils.ParameterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * preview defalt implemention for yunpan
 */
public class DefaultPreviewServiceImpl implements PreviewService {
    private static Log logger = LogFactory.getLog(DefaultPreviewServiceImpl.class);
    private static final String COOKIE = "Cookie";
    /**
     * Resource bundle name used for the localized error messages below.
     */
    private final static String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";
    /**
     * Header name and value that setCookie puts on every conversion request, whether or not a
     * ticket cookie is added.
     */
    private final static String FILESERVICE_AUTH_KEY = "ecivreselif-1210chilove";
    private final static String FILESERVICE_AUTH_VALUE = "<FILESERVICE_AUTH_VALUE>";

    /**
     * Set in init: true only when the global preview-cache flag is on and the file service is an
     * AttachmentFileService.
     */
    private boolean isPreviewcacheEnable;// 是否缓存预览文件
    /**
     * In seconds; it is multiplied by 1000 for the upload timeout and for the HTTP connect and
     * socket timeouts.
     */
    private int uploadTimeout;// 上传超时时间
    private String httpUrlPrefix;//文件服务器地址
    private String httpUploadUrlPrefix;//文件服务器上传地址
    private String previewUrlPrefix;// 云盘预览地址
    private FileService fileService;
    private YunHomeService yunHomeService;

    @Override
    public void init(FileService fileService) {
        this.fileService = fileService;
        isPreviewcacheEnable = AttachmentFileService.isPreviewcacheEnable() && (fileService instanceof AttachmentFileService);
        uploadTimeout = AttachmentFileService.getUploadTimeout();
        previewUrlPrefix = System.getProperty("yunpan.previewUrl");
        httpUrlPrefix = System.getProperty("attachmentServer.url");
        // Joins the server address and the upload endpoint with exactly one slash: both "srv" and
        // "srv/" become "srv/file/upload.do".
        httpUploadUrlPrefix = httpUrlPrefix + (httpUrlPrefix.endsWith("/") ? "" : "/") + "file/upload.do";
        yunHomeService = new YunHomeService(fileService);
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        // Turns an encrypted attachment address into a plain file path before it is used for
        // download or for cache names.
        path = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        // replaceAll works on non-overlapping matches, so "a//b" becomes "a/b", but "a///b"
        // becomes "a//b".
        path = path.replaceAll("//", "/");
        InputStream in = null;
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> previewResult = new HashMap<>(3);

        // Takes the text after the last dot, so "report.XLSX" gives "XLSX". A name with no dot
        // gives lastIndexOf -1, and +1 makes it 0, so the whole name is used as the extension.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        long startTime = 0;
        long endTime = 0;
        // 无需预览文件直接返回
        if (YunHomeService.isNotNeedDeal(ext)) {
            // 从文件服务获取附件
            Map<String, String> headerMap = new HashMap<>();
            // The user agent is forwarded only when the caller supplied one; otherwise the header
            // map stays empty.
            if (userAgent != null) {
                headerMap.put("USER-AGENT", userAgent);
            }
            try {
                in = fileService.download(path, headerMap, new HashMap<>());
            } catch (Exception e) {
                // A failed download ends the call at once with ERROR status and the error-info map
                // under RESULT; the conversion fallback is not tried for these types.
                result = ExceptionUtil.setErrorInfo(e.getMessage());
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
                return previewResult;
            }
            // The downloaded stream goes back unconverted, and the caller owns it and must close
            // it.
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), in);
            // 对于TXT文件，计算文件字符集并输出
            if ("txt".equalsIgnoreCase(ext)) {
                // The charset is worked out by FileUtil from the same stream object that is placed
                // under RESULT.
                previewResult.put(PreviewParams.CHARSET.getEnumName(), FileUtil.getFilecharsetNew(in));
            }
            return previewResult;
        }

        // The cache lookup is tried first; any failure inside it falls through to the live
        // conversion below.
        if (isPreviewcacheEnable) {
            startTime = System.currentTimeMillis();
            // 生成预览文件，预览文件的附件名同附件名加.pdf后缀（excel加.zip后缀）
            String previewUrl = path + ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext) ? ".zip" : ".pdf");
            // 生成预览文件元数据，同上，加.meta后缀
            String previewMetaUrl = path + ".meta";

            try {
                Map<String, String> headerMap = new HashMap<>();
                // These headers ask the file server for the stored preview instead of the
                // original. The names are UTF-8 URL-encoded, so path "a/b.docx" is sent as
                // preview.url "a%2Fb.docx.pdf".
                headerMap.put("preview", "true");
                headerMap.put("preview.url", URLEncoder.encode(previewUrl, StandardCharsets.UTF_8.name()));
                headerMap.put("preview.metaUrl", URLEncoder.encode(previewMetaUrl, StandardCharsets.UTF_8.name()));
                // download fills this map with the response headers; only "cacheId" is read from
                // it, for Excel.
                Map<String, String> resHeader = new HashMap<>();

                // 从文件服务器获取文件
                in = fileService.download(path, headerMap, resHeader);
                endTime = System.currentTimeMillis();
                // pdf直接返回，返回预览文件流
                if (!("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext))) {
                    previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
                    previewResult.put(PreviewParams.RESULT.getEnumName(), in);
                    logger.info(String.format("从缓存中获取%s所耗费的时间为%s毫秒", fileName, Long.valueOf(endTime - startTime)));
                    return previewResult;
                } else {
                    //xlsx，将预览文件流解压获取id.json以及index.html的map，返回id
                    String id = resHeader.get("cacheId");
                    // With no cacheId the Excel cache hit cannot be rendered, so control drops out
                    // of the try and goes on to the live conversion.
                    if (StringUtils.isNotEmpty(id)) {
                        result = ExcelPreviewFactory.getExcelPreview().preview(id, in);
                        previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
                        previewResult.put(PreviewParams.RESULT.getEnumName(), result);
                        logger.info(String.format("从缓存中获取%s所耗费的时间为%s毫秒", fileName, Long.valueOf(endTime - startTime)));
                        return previewResult;
                    }
                }

            } catch (Exception e) {
                // 捕获异常记录，不直接返回，直接走云盘转换服务进行数据返回
                logger.error("从文件服务器获取预览数据失败", e);
            }
            // Reached only when the cache path did not return, after an exception or a missing
            // cacheId. The stream is closed here because a new one is produced by the conversion.
            IOUtils.closeQuietly(in);
        }

        // temp is false here, so with caching on the converted result is also saved back to the
        // file server.
        return getYunPanCovertRs(path, fileName, ext, userAgent, false);
    }

    @Override
    public void removePreview(String id) {
        // Drops the Excel preview data kept under this id.
        ExcelPreviewFactory.getExcelPreview().remove(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        // Extension is derived as in preview(): the text after the last dot, or the whole name if
        // there is none.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        // 非预览文件直接返回
        if (YunHomeService.isNotNeedDeal(ext)) {
            // 解码缓存文件流
            InputStream in = DecodeFileFactory.getDecodeService().getDecodeFileStream(cacheIn);
            // Only non-converted types read the decoded cacheIn; convertible types ignore it.
            return YunHomeService.getNotNeedTransferRs(in, ext);
        }

        String decodeFilePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        // temp=true makes yunPanConvert use this decoded path directly as the download address and
        // keeps getYunPanCovertRs from saving the result.
        return getYunPanCovertRs(decodeFilePath, fileName, ext, userAgent, true);//目前cacheIn没有用到
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        // The undecoded path is kept because transferPreviewStream is given the original address,
        // not the decoded one.
        String oringPath = path;
        //判断是不是加密附件地址,如果是，则根据transfer服务解析的aes中密码进行解密
        path = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        Map<String, Object> result = new HashMap<>();
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        InputStream fileStream = null;
        String error = null;
        Map<String, String> headerMap = new HashMap<>();
        if (userAgent != null) {
            headerMap.put("USER-AGENT", userAgent);
        }
        // 从文件服务获取附件
        try {
            fileStream = fileService.download(path, headerMap, new HashMap<>());
        } catch (Exception e) {
            error = e.getMessage();
        }
        // Covers both a thrown exception and a null stream. In the null case error is null, so
        // only the resource key decides the message text.
        if (error != null || fileStream == null) {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            result.put(PreviewParams.DESCRIPTION.getEnumName(), Resources.getString(error, "AbstractFileService_1", BOS_FILESERVICE_SDK));
            return result;
        }
        // Unlike preview(), the file is downloaded before the type check, so pass-through types
        // reuse this same stream.
        if (YunHomeService.isNotNeedDeal(ext)) {
            return YunHomeService.getNotNeedTransferRs(fileStream, ext);
        }
        return yunHomeService.transferPreviewStream(config, fileStream, fileName, oringPath);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
                                                   Map<String, String> config) {
        //判断是不是加密附件地址,如果是，则根据transfer服务解析的aes中密码进行解密
        InputStream in = DecodeFileFactory.getDecodeService().getDecodeFileStream(cacheIn);
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        //非预览文件直接返回
        if (YunHomeService.isNotNeedDeal(ext)) {
            return YunHomeService.getNotNeedTransferRs(in, ext);
        }
        // The id passed on is pulled from the temporary cache URL rather than taken from the file
        // path.
        return yunHomeService.transferPreviewStream(config, in, fileName, YunHomeService.getIdFromTempCachePreviewUrl(path));
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String, String> config) {
        // true marks the url as a temporary cache address.
        yunHomeService.deletePrevieCache(config, url, true);
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        // The file is deleted first; its cache entry is then removed by the real storage path that
        // getFileServiceExt resolves.
        fileService.delete(path);
        yunHomeService.deletePrevieCache(config, fileService.getFileServiceExt().getRealPath(path), false);

    }

    /**
     * 通过云盘转换文件并返回预览结果
     *
     * @param path     文件路径
     * @param fileName 文件名
     * @param ext      文件扩展名
     * @param temp     是否为临时缓存路径
     * @return 预览结果
     */
    private Map<String, Object> getYunPanCovertRs(String path, String fileName, String ext, String userAgent,
                                                  boolean temp) {
        InputStream in = null;
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> previewResult = new HashMap<>();
        // Times only the conversion request; the elapsed milliseconds are logged below.
        long startTime = System.currentTimeMillis();
        // Filled by yunPanConvert with the "id" built into the request URL; the Excel branch uses
        // it as the preview and cache id.
        Map<String, String> detail = new HashMap<>();
        try {
            in = yunPanConvert(path, fileName, userAgent, detail, temp);
        } catch (Exception e) {
            // Any conversion failure, including a missing preview address or a non-200 response,
            // becomes ERROR status with error info instead of an exception.
            result = ExceptionUtil.setErrorInfo(e.getMessage());
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            return previewResult;
        }

        long endTime = System.currentTimeMillis();
        logger.info(String.format("%s在云盘转换中所耗费的时间为%s毫秒", fileName, Long.valueOf(endTime - startTime)));

        // 预览的文件
        if ("xlsx".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext)) {
            //excel
            if (isPreviewcacheEnable && !temp) {
                // Passing the id marks the stream as Excel data, so it is saved with ".zip" and
                // the cacheId header.
                previewResult = saveAndPreview(in, fileName, path, detail.get("id"));
            } else {
                result = ExcelPreviewFactory.getExcelPreview().preview(detail.get("id"), in);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            }
        } else {
            // 保存在服务端并且预览
            if (isPreviewcacheEnable && !temp) {
                // A null id makes saveAndPreview treat the stream as a PDF and save it with
                // ".pdf".
                previewResult = saveAndPreview(in, fileName, path, null);
            } else {
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), in);
            }
        }
        return previewResult;
    }

    private void setCookie(HttpGet get) {
        // setHeader replaces any existing value, while the ticket cookie is added only when the
        // file service needs auth.
        get.setHeader(FILESERVICE_AUTH_KEY, FILESERVICE_AUTH_VALUE);
        if (this.fileService.needAuth()) {
            String ticket = this.fileService.getTicket();
            get.addHeader("Cookie", "ticket=" + ticket);
        }
    }

    /**
     * Returns a download address the conversion service can fetch. The full attachment URL is
     * built first, then passed through encryptSession, and any failure is wrapped in a
     * KDException.
     */
    private String getDownloadUrl(String path) {
        try {
            // Both helper classes are loaded by name and created through their no-arg
            // constructors, so this class does not reference them at compile time.
            Class<?> clazzUrlService = Class.forName("kd.bos.url.UrlService");
            Method getAttachmentFullUrl = clazzUrlService.getMethod("getAttachmentFullUrl", String.class);
            String url = (String) getAttachmentFullUrl.invoke(clazzUrlService.newInstance(), path);

            Class<?> clazzEncreptSessionUtils = Class.forName("kd.bos.session.EncreptSessionUtils");
            Method encryptSession = clazzEncreptSessionUtils.getMethod("encryptSession", String.class);
            String downUrl = (String) encryptSession.invoke(clazzEncreptSessionUtils.newInstance(), url);
            if (isLog()) {
                logger.info("yunpan downLoadUrl=" + downUrl);
            }
            return downUrl;

        } catch (Exception t) {
            throw new KDException(BosErrorCode.fileserviceException, "getDownloadUrl error", t);
        }

    }


    /**
     * 将转换后的流缓存到磁盘并上传到文件服务器，然后返回预览结果
     *
     * @param in       转换后的文件流
     * @param fileName 文件名
     * @param path     文件路径
     * @param excelId  excel的id，非excel为null
     * @return 预览结果
     */
    public Map<String, Object> saveAndPreview(InputStream in, String fileName, String path, String excelId) {
        // 确认获取的文件是xls,xlsx的数据流还是pdf的数据流
        if (null != excelId) {
            // The suffixes match the cache names in preview(), so "a.xlsx" is stored as
            // "a.xlsx.zip" and "a.docx" as "a.docx.pdf".
            fileName = fileName + ".zip";
            path = path + ".zip";
        } else {
            fileName = fileName + ".pdf";
            path = path + ".pdf";
        }
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> previewResult = new HashMap<>();
        String tmpfilePath = null;
        InputStream tempFileStream = null;
        try {
            // The converted stream is copied to a local file so it can be read twice: once for the
            // upload and once for the response.
            tmpfilePath = FileUtil.writeFileToDisk(in, fileName);
            tempFileStream = new FileInputStream(tmpfilePath);
        } catch (Exception e) {
            result = ExceptionUtil.setErrorInfo(Resources.getString("云盘转换流缓存到磁盘中失败:", "AbstractFileService_12", "bos-fileservice-sdk") + e);
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            return previewResult;
        } finally {
            try {
                // The source stream is closed whether or not the copy succeeded, which also
                // releases the HTTP client through the wrapper from yunPanConvert.
                in.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }

        // The upload is best effort: a failure is only logged, and the preview is still served
        // from the local file.
        FileItem fileItem = new FileItem(fileName, path, tempFileStream);
        HashMap<String, String> headers = new HashMap<>();
        // "uploadCache" marks the upload as a preview cache entry; for Excel, "cacheId" stores the
        // id that preview() later reads back from the response headers.
        headers.put("uploadCache", "true");
        if (null != excelId) {
            headers.put("cacheId", excelId);
        }
        try {
            try {
                upload(fileItem, headers);
            } catch (Exception t) {
                logger.error("Save cache file to FileServer error.", t);
            } finally {
                // Closes the upload stream in every case, before the file is reopened below.
                fileItem.close();
                if (tempFileStream != null) {
                    tempFileStream.close();
                }
            }
            in = new FileInputStream(tmpfilePath);
            // The temp path and the new stream are handed to FileTimeoutUtil.removeFile with a
            // 120000 ms argument.
            FileTimeoutUtil.removeFile(tmpfilePath, in, 120000L);
            // 判断文件是excel还是pdf文档
            if (null != excelId) {
                //excel
                result = ExcelPreviewFactory.getExcelPreview().preview(excelId, in);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            } else {
                //pdf
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), in);
            }
            return previewResult;
        } catch (Exception e) {
            result = ExceptionUtil.setErrorInfo(Resources.getString("云盘转换流缓存到磁盘中失败:", "AbstractFileService_12", "bos-fileservice-sdk") + e);
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            return previewResult;
        }
    }

    /**
     * 上传到文件服务器
     *
     * @param item    待上传的文件
     * @param headers 附加参数
     * @return 保存后的文件地址
     */
    private String upload(FileItem item, Map<String, String> headers) {
        // Form fields sent along with the file; the caller's headers are merged in last, so they
        // override any of these with the same key.
        Map<String, String> arg = new HashMap<>();
        arg.put("version", FileServiceVersion.VERSION1.toString());
        arg.put("url", item.getPath());
        arg.put("fileName", item.getFileName());
        //createNewFileWhenExists参数处理
        arg.put("createNewFileWhenExists", String.valueOf(item.isCreateNewFileWhenExists()));
        if (headers != null) {
            arg.putAll(headers);
        }
        try {
            // Rejects names with no dot or only a leading dot: "a" gives -1 and ".pdf" gives 0, so
            // both fail, while "a.pdf" gives 1 and passes. A null name skips the check.
            if (item.getFileName() != null && item.getFileName().lastIndexOf(".") <= 0) {
                throw new KDException(BosErrorCode.uploadFailed,
                        "upload file " + item.getPath() + Resources.getString(" failed. description: 文件扩展名不能为空", "AbstractFileService_0", "bos-fileservice-sdk"));
            }
            if (this.fileService.needAuth()) {
                arg.put("ticket", this.fileService.getTicket());
            }
            // The timeout is in milliseconds, so 60 seconds becomes 60000. A null result is
            // treated as a timeout.
            Map<String, String> result = HttpFileClient.sendFile(this.httpUploadUrlPrefix, this.uploadTimeout * 1000, item.getInputStream(), arg);
            item.close();
            if (result == null) {
                throw new KDException(BosErrorCode.uploadFailed, "upload timeout within " + this.uploadTimeout + " seconds" + item.getPath());
            }
            String url = result.get("url");
            // An empty url is rejected only when the server also sent a description; otherwise the
            // url is passed on to save.
            if (StringUtils.isEmpty(url)) {
                String description = result.get("description");
                if (StringUtils.isNotEmpty(description)) {
                    throw new KDException(BosErrorCode.uploadFailed, "upload " + item.getPath() + " failed. description:" + description);
                }
            }
            // The returned address comes from the file service extension, not from the raw
            // response.
            return fileService.getFileServiceExt().save(url);
        } catch (KDException e) {
            // KDExceptions pass through unchanged so their error codes survive; other failures are
            // wrapped as uploadFailed.
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadFailed, "upload " + item.getPath() + " failed.");
        } finally {
            item.close();
        }
    }

    /**
     * 云盘转换
     *
     * @param path     文件路径
     * @param fileName 文件名
     * @param detail   返回id
     * @param temp     是否为临时缓存路径
     * @return pdf流或xlsx流
     */
    private InputStream yunPanConvert(String path, String fileName, String userAgent, Map<String, String> detail, boolean temp) {
        InputStream in = null;
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        // Fails fast when the yunpan.previewUrl property is not set, before any encoding or HTTP
        // work.
        if (StringUtils.isEmpty(this.previewUrlPrefix)) {
            throw new KDException(BosErrorCode.previewFailed, BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_0", "访问云盘接口服务的ip没有在zk中进行配置"));
        }
        Map<String, Object> paramResult = new HashMap<>();
        // Adds a slash only if it is missing, so "prev" and "prev/" both become
        // "prev/api/officeToPdf?".
        StringBuilder uri = (new StringBuilder(this.previewUrlPrefix)).append(this.previewUrlPrefix.endsWith("/") ? "" : "/").append("api/officeToPdf?");
        try {
            String fileDownloadUrl = "";
            // A temporary path is already a fetchable address and is encoded once. A stored path
            // is encoded, turned into a session-encrypted full URL, and that URL is encoded again
            // as a query value.
            if (temp) {
                if (isLog()) {
                    logger.info("yunpan temp downLoadUrl=" + path);
                }
                fileDownloadUrl = URLEncoder.encode(path, StandardCharsets.UTF_8.name());
            } else {
                fileDownloadUrl = URLEncoder.encode(getDownloadUrl(URLEncoder.encode(path, StandardCharsets.UTF_8.name())), StandardCharsets.UTF_8.name());
            }
            // concatUrl returns a map with the finished request "uri" and the generated "id" used
            // below.
            paramResult = ParameterUtil.concatUrl(uri, fileName, ext, fileDownloadUrl);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.previewFailed, BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_1", "filename或download_url encode出错:") + e);
        }
        uri = (StringBuilder) paramResult.get("uri");
        String id = (String) paramResult.get("id");
        // The id from the URL parameters is handed back through detail. Excel previews use it as their
        // cache and preview id.
        detail.put("id", id);

        // A new client is created on each call; it is closed on every failure path below, or on
        // success by the returned stream's close.
        CloseableHttpClient client = HttpClients.createDefault();
        HttpGet get = new HttpGet(uri.toString());
        // The same seconds value sets both the connect and socket timeouts, so a slow conversion
        // fails after uploadTimeout seconds of silence.
        RequestConfig config = RequestConfig.custom().setSocketTimeout(this.uploadTimeout * 1000).setConnectTimeout(this.uploadTimeout * 1000).build();
        get.setConfig(config);
        setCookie(get);
        HeaderUtil.setHttpGet(get, userAgent);
        HttpResponse response;
        try {
            response = client.execute(get);
            in = response.getEntity().getContent();
        } catch (Exception e) {
            IOUtils.closeQuietly(client);
            throw new KDException(BosErrorCode.previewFailed, BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_2", "云盘服务响应失败:") + e.getMessage());
        }
        if (in == null) {
            IOUtils.closeQuietly(client);
            throw new KDException(BosErrorCode.previewFailed, BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_3", "从云盘中未获取到pdf流数据,pdf转换失败:"));
        }
        // The status is checked only after the body stream exists, so that the stream can be
        // closed on error.
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != 200) {
            try {
                if (isLog()) {
                    //返回异常的话，只有字符串流，没有文件流
                    String msg = IOUtils.toString(in, "utf-8");
                    logger.error("yunpan return msg:"+msg);
                }
                in.close();
            } catch (IOException e) {
                logger.error("logger error info fail");
            }
            IOUtils.closeQuietly(client);
            // The status code is mapped to a localized message; see getErrorMsg.
            throw new KDException(BosErrorCode.previewFailed, getErrorMsg(statusCode));
        }
        // Ties the client's lifetime to the stream: closing the returned stream closes the
        // response content and then the client, even if the first close throws.
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    client.close();
                }
            }
        };
    }

    /**
     * 根据http状态码返回错误信息
     *
     * @param statusCode http状态码
     * @return 错误信息
     */
    private String getErrorMsg(Integer statusCode) {
        String errorMsg;
        // Only 401, 402, 502 and 503 get specific messages; any other non-200 status, such as 500,
        // gets the generic conversion-failed text.
        switch (statusCode) {
            case 401:
                errorMsg = Resources.getString("URL传参错误,请检查sdk代码", "AbstractFileService_7", "bos-fileservice-sdk");
                break;
            case 402:
                errorMsg = Resources.getString("云盘服务下载文档失败", "AbstractFileService_8", "bos-fileservice-sdk");
                break;
            case 502:
                errorMsg = Resources.getString("文件已被加密,无法进行pdf转换,预览失败", "AbstractFileService_9", "bos-fileservice-sdk");
                break;
            case 503:
                errorMsg = Resources.getString("文件可能已被损坏,无法进行pdf转换,预览失败", "AbstractFileService_10", "bos-fileservice-sdk");
                break;
            default:
                errorMsg = Resources.getString("文件无法进行pdf转换,预览失败", "AbstractFileService_11", "bos-fileservice-sdk");
                break;
        }
        return errorMsg;
    }

    private static boolean isLog() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // if it is absent or holds any other value, debug logging stays off.
        return Boolean.getBoolean("yunpan.debug.enable.log");
    }

}
