/*
 * Connects to a remote file server over HTTP to upload, download, delete and check files, fetch
 * extension lists, stream several files into one zip archive, and shrink large images before
 * upload. The constructors read the server base URL from a system property and derive the upload
 * endpoint from it. Each request method builds a fresh client through getHttpClient and adds the
 * auth header through setCookie. When needAuth() holds, setCookie also adds a ticket from
 * getTicket, which caches it in ticketCache. Paths and content go through the getFileServiceExt()
 * hooks: upload encodes the stream, every download path decodes it, and preview calls are
 * delegated to the service built from this instance.
 */
package kd.bos.fileservice.impl;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.ImageUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 抽象文件服务实现，用于与文件服务器进行交互
 */
public abstract class AbstractFileService implements FileService {

    /**
     * Header name used to forward the caller's user agent on download requests.
     */
    private static final String USER_AGENT = "USER-AGENT";
    /**
     * Key under which download(url, userAgent, ext) returns the status derived from the server's
     * response headers.
     */
    private static final String STATUS_CODE = "statusCode";
    /**
     * Key under which download(url, userAgent, ext) returns the decoded content stream.
     */
    private static final String INPUT_STREAM = "inputStream";
    private static final String UTF_8 = "utf-8";
    private static final String ERROR = "error";
    private static final String COOKIE = "Cookie";

    /**
     * Header name that both setCookie overloads attach to every authenticated request.
     */
    private static final String FILESERVICE_AUTH_KEY = "FILESERVICE_AUTH_KEY_PLACEHOLDER";

    /**
     * Header value paired with FILESERVICE_AUTH_KEY in both setCookie overloads.
     */
    private static final String FILESERVICE_AUTH_VALUE = "FILESERVICE_AUTH_VALUE_PLACEHOLDER";

    /**
     * Converts the capacity passed to compressPicUpload into bytes; a capacity of 200 gives a
     * limit of 204800 bytes.
     */
    private static final int DEFAULT_TRANS_UNIT = 1024;
    /**
     * Resource project name passed to Resources.getString for localized error text.
     */
    private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";
    public static final String STATUS = "status";
    public static final String DESCRIPTION = "description";
    /**
     * Prefix for upload error messages; the trailing space separates it from the path that
     * follows.
     */
    public static final String UPLOAD = "upload ";

    /**
     * 需要压缩的图片格式
     */
    private static Set<String> picSuffixes = new HashSet<>();

    static {
        // 对太大的图片进行自动压缩
        picSuffixes.addAll(Arrays.asList(
                "jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,pic,tif,wmf,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,hdri,ai,raw".split(
                        ",")));
    }

    /**
     * Upload timeout in seconds; it is multiplied by 1000 before it is handed to
     * HttpFileClient.sendFile.
     */
    private int uploadTimeout;

    /**
     * Server base URL read from the system property named by the constructor argument; every
     * request URL is built from it, and each method decides on its own whether to insert a "/".
     */
    private String httpUrlPrefix;

    /**
     * Full upload endpoint, fixed once in the constructor so that upload never has to rejoin it.
     */
    private String httpUploadUrlPrefix;

    /**
     * Set only by the five-argument constructor; the two-argument constructor leaves it null.
     */
    private String previewUrlPrefix;

    /**
     * Stored only by the five-argument constructor; the two-argument constructor leaves it at 0.
     */
    private int bufferSize;

    private static Log logger = LogFactory.getLog(AbstractFileService.class);

    /**
     * Stored only by the five-argument constructor; otherwise it stays false.
     */
    private boolean isPreviewcacheEnable;

    /**
     * Holds the server ticket under the single key "ticket". Each constructor replaces this
     * default instance with one whose expiry comes from the fileserver.ticket.cache.timeout
     * property, which defaults to 3000.
     */
    private TimeCachedMap<String> ticketCache = new TimeCachedMap<>(3000);

    /**
     * @param serverHttpUrlConfigKey    serverHttpUrl配置key
     * @param serverPreviewUrlConfigKey serverPreviewUrl配置Key
     * @param uploadTimeout             上传文件超时时间：秒
     * @param isPreviewcacheEnable      是否对预览缓存进行开启
     * @param bufferSize                上传文件缓存池大小：byte
     */
    public AbstractFileService(String serverHttpUrlConfigKey, String serverPreviewUrlConfigKey, int uploadTimeout, boolean isPreviewcacheEnable,
                               int bufferSize) {
        // Timeout, cache flag and buffer size are stored as given, with no range checks.
        this.uploadTimeout = uploadTimeout;
        this.isPreviewcacheEnable = isPreviewcacheEnable;
        this.bufferSize = bufferSize;
        // The argument is a property name, not a URL, and the URL is looked up from it.
        this.httpUrlPrefix = System.getProperty(serverHttpUrlConfigKey);
        this.previewUrlPrefix = System.getProperty(serverPreviewUrlConfigKey);
        // Fails fast when the property is missing or blank, so every later method can assume a
        // non-empty prefix.
        if (isEmpty(httpUrlPrefix)) {
            throw new KDException(BosErrorCode.fileServerNotConfigured, "server " + httpUrlPrefix + " is required");
        }
        if (httpUrlPrefix.endsWith("/")) {
            this.httpUploadUrlPrefix = httpUrlPrefix + "file/upload.do";
        } else {
            this.httpUploadUrlPrefix = httpUrlPrefix + "/file/upload.do";
        }
        // A non-numeric property value makes Integer.parseInt throw NumberFormatException, so
        // construction fails.
        ticketCache = new TimeCachedMap<String>(
                Integer.parseInt(System.getProperty("fileserver.ticket.cache.timeout", "3000")));
    }

    /**
     * 文件服务实现
     *
     * @param serverHttpUrlConfigKey serverHttpUrl配置key
     * @param uploadTimeout          上传文件超时时间：秒
     */
    public AbstractFileService(String serverHttpUrlConfigKey, int uploadTimeout) {
        // Reduced constructor: previewUrlPrefix stays null, bufferSize 0 and the preview cache
        // flag false; the URL checks and the ticket cache setup match the five-argument
        // constructor.
        this.uploadTimeout = uploadTimeout;
        this.httpUrlPrefix = System.getProperty(serverHttpUrlConfigKey);
        if (isEmpty(httpUrlPrefix)) {
            throw new KDException(BosErrorCode.fileServerNotConfigured, "server " + httpUrlPrefix + " is required");
        }
        if (httpUrlPrefix.endsWith("/")) {
            this.httpUploadUrlPrefix = httpUrlPrefix + "file/upload.do";
        } else {
            this.httpUploadUrlPrefix = httpUrlPrefix + "/file/upload.do";
        }
        ticketCache = new TimeCachedMap<String>(
                Integer.parseInt(System.getProperty("fileserver.ticket.cache.timeout", "3000")));
    }

    /**
     * A null string or one made only of whitespace counts as empty, so "  " fails the server URL
     * check.
     */
    private boolean isEmpty(String str) {
        return (str == null) ? true : (str.trim().length() == 0);
    }

    private boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 获取ticket，先从缓存中获取，获取不到再去文件服务器上获取并缓存
     */
    @Override
    public String getTicket() {
        // Only one cache key is ever used, so at most one ticket is held at a time.
        String ticketStr = "ticket";
        String ticket = ticketCache.get(ticketStr);
        // A cached ticket that has not expired is returned without any network call.
        if (ticket != null) {
            return ticket;
        }

        // A new client is created per call and closed in the finally block below.
        CloseableHttpClient client = getHttpClient();
        HttpGet get = new HttpGet();
        InputStream in = null;
        try {
            // Any URISyntaxException from a malformed prefix is reported as getTicketFailed before
            // any request is sent.
            String uri = httpUrlPrefix + "/login/getTicket.do";
            URI url = new URI(uri);
            get.setURI(url);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.getTicketFailed, "get ticket failed for url illegal");
        }

        try {
            // Credentials come from the authUserName and authPassWord hooks as two Cookie headers.
            // This method does not call setCookie, because setCookie calls getTicket when
            // needAuth() holds and would recurse back here.
            get.addHeader(COOKIE, "userName=" + authUserName());
            get.addHeader(COOKIE, "passWord=" + authPassWord());
            HttpResponse response = client.execute(get);

            in = response.getEntity().getContent();
            // The body is read as UTF-8 text and parsed into a flat string map by
            // ResolveUtils.resolveJson.
            String rpStr = IOUtils.toString(in, UTF_8);
            Map<String, String> rpMap = ResolveUtils.resolveJson(rpStr);
            String status = rpMap.get(STATUS);
            // Only the literal status "error" counts as failure, and the server's description
            // becomes the message. Any other status is treated as success, and the "data" value is
            // taken as the ticket.
            if (status != null && ERROR.equals(status)) {
                throw new KDException(BosErrorCode.getTicketFailed, rpMap.get(DESCRIPTION));
            }
            ticket = rpMap.get("data");
            ticketCache.put(ticketStr, ticket);
            return ticket;
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.getTicketFailed, "get ticket failed for url illegal:");
        } finally {
            // The stream is closed before the client, and close failures are only logged, so they
            // never hide the result or the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            try {
                client.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * 批量上传
     * 如果上传失败，执行删除操作，但是不抛出删除的异常
     */
    @Override
    public List<String> upload(FileItem[] fileItems) {
        // Uploads items in array order. If one throws KDException, every URL already returned is
        // deleted and the original exception is rethrown; with three items and a failing third,
        // the first two are deleted.
        List<String> list = new ArrayList<String>(fileItems.length);
        try {
            for (FileItem item : fileItems) {
                list.add(upload(item));
            }
            return list;
        } catch (KDException e) {
            for (String url : list) {
                try {
                    delete(url);
                } catch (KDException e2) {
                    // Each failed delete logs the original upload error together with the delete
                    // error, and the loop then moves on to the next URL.
                    logger.error(e.getMessage(), e);
                    logger.error("Fail delete url when post error.", e2);
                }
            }
            throw e;
        }
    }

    /**
     * 删除
     */
    @Override
    public void delete(String path) {
        // The client and response start as null so that the finally block can run even when setup
        // fails before they are assigned.
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;

        try {
            client = getHttpClient();
            HttpGet get = new HttpGet();
            setCookie(get);
            String uri = null;
            // The path is mapped through getRealPath and URL-encoded as a query value, so "a/b
            // c.txt" becomes "a%2Fb+c.txt". The error message below shows this encoded form.
            path = URLEncoder.encode(getFileServiceExt().getRealPath(path), UTF_8);
            if (!httpUrlPrefix.endsWith("/")) {
                uri = httpUrlPrefix + "/file/remove.do?path=" + path;
            } else {
                uri = httpUrlPrefix + "file/remove.do?path=" + path;
            }
            URI url = new URI(uri);
            get.setURI(url);

            response = client.execute(get);
            // On any status other than 200 the server's response body becomes the exception
            // message.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();
                String respStr = EntityUtils.toString(resEntity, UTF_8);
                throw new KDException(BosErrorCode.downloadFailed, respStr);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.deleteFailed, path + ERROR);
        } finally {
            // Runs on success and on failure, so the connection is released in both cases.
            closeClientAndResponse(client, response);
        }
    }


    /**
     * Closes the response before the client. Each close is guarded on its own, so a failure in one
     * still lets the other run, and null arguments are skipped.
     */
    private void closeClientAndResponse(CloseableHttpClient client, CloseableHttpResponse response) {
        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }

        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * setHeader replaces any earlier auth header. The ticket cookie is added only when needAuth()
     * holds, and getTicket may make a network call.
     */
    private void setCookie(HttpGet get) {
        get.setHeader(FILESERVICE_AUTH_KEY, FILESERVICE_AUTH_VALUE);
        if (needAuth()) {
            String ticket = getTicket();
            get.addHeader(COOKIE, "ticket=" + ticket);
        }
    }

    /**
     * Map form used for HttpFileClient downloads. A null map gets nothing, not even the auth
     * header, and the ticket replaces any Cookie entry already in the map.
     */
    private void setCookie(Map<String, String> header) {
        if (header != null) {
            header.put(FILESERVICE_AUTH_KEY, FILESERVICE_AUTH_VALUE);
            if (needAuth()) {
                String ticket = getTicket();
                header.put(COOKIE, "ticket=" + ticket);
            }
        }

    }

    /**
     * Public single-file upload with no extra form fields.
     */
    @Override
    public String upload(FileItem item) {
        return upload(item, null);
    }

    /**
     * Runs checkFile on the raw stream with the original name, maps the path, turns backslashes
     * into slashes, then encodes the stream. The file name is taken from the last path segment:
     * "a\\b\\c.png" gives path "a/b/c.png" and name "c.png". The create-new flag is read first
     * because the rebuilt FileItem does not carry it.
     */
    private String upload(FileItem item, Map<String, String> headers) {
        boolean createNewFileWhenExists = item.isCreateNewFileWhenExists();
        InputStream inputStream = getFileServiceExt().checkFile(item.getInputStream(), item.getFileName());
        String path = getFileServiceExt().getRealPath(item.getPath());
        path = path.replaceAll("\\\\", "/");
        inputStream = getFileServiceExt().encode(path, inputStream);
        String filename = path.substring(path.lastIndexOf('/') + 1);

        // From here on the item holds the encoded stream and the normalized path and name, not the
        // caller's values.
        item = new FileItem(filename, path, inputStream);
        Map<String, String> arg = new HashMap<String, String>();
        arg.put("version", FileServiceVersion.VERSION1.toString());
        // Replaces each of = + % ? & # with "_" in the form fields, so "x&y=1.txt" is sent as
        // "x_y_1.txt".
        arg.put("url", item.getPath().replaceAll("[=+%?&#]", "_"));
        arg.put("fileName", item.getFileName().replaceAll("[=+%?&#]", "_"));
        arg.put("createNewFileWhenExists",String.valueOf(createNewFileWhenExists));
        // Caller entries are merged after the defaults, so they can override version, url or
        // fileName.
        if (headers != null) {
            arg.putAll(headers);
        }
        try {
            // lastIndexOf(".") <= 0 rejects names without a dot and names whose only dot comes
            // first, such as ".png", while "a.png" (index 1) passes. The stream has already been
            // encoded, and the finally block closes it.
            if (item.getFileName() != null && item.getFileName().lastIndexOf(".") <= 0) {
                throw new KDException(BosErrorCode.uploadFailed, "upload file " + item.getPath() + Resources.getString(" failed. description: 文件扩展名不能为空",
                        "AbstractFileService_0", BOS_FILESERVICE_SDK, new Object[0]));
            }
            // The ticket goes to the server as a form field, not as a cookie.
            if (needAuth()) {
                String ticket = getTicket();
                arg.put("ticket", ticket);
            }
            // Seconds are converted to milliseconds, so an uploadTimeout of 60 allows 60000 ms.
            Map<String, String> result = HttpFileClient.sendFile(httpUploadUrlPrefix, uploadTimeout * 1000, item.getInputStream(), arg);
            // The stream is released right after sending; the finally block calls close again on
            // every path.
            item.close();
            // A null result is treated as a timeout.
            if (result == null) {
                throw new KDException(BosErrorCode.uploadFailed, "upload timeout within " + uploadTimeout + " seconds" + item.getPath());
            }
            String url = result.get("url");
            // A response without "url" is a failure; the server's description is included when
            // there is one.
            if (isEmpty(url)) {
                String description = result.get(DESCRIPTION);
                if (isNotEmpty(description)) {
                    throw new KDException(BosErrorCode.uploadFailed, "upload " + item.getPath() + " failed. description:" + description);
                }
                throw new KDException(BosErrorCode.uploadFailed, UPLOAD + item.getPath() + " failed.");
            }
            // The value from save is what callers receive and what the batch upload deletes if a
            // later item fails.
            return getFileServiceExt().save(url);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadFailed, UPLOAD + item.getPath() + " failed.");
        } finally {
            item.close();
        }
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        String fileName = fileItem.getFileName();
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        String tempFilePath = "";
        //判断格式是否为图片
        if (picSuffixes.contains(suffix)) {
            FileInputStream fis = null;
            try (InputStream srcImgInputStream = fileItem.getInputStream()) {
                // EXIF orientation is corrected before any size check, so even a small image may
                // be re-encoded.
                byte[] byt = calRotateImage2Bytes(srcImgInputStream, suffix);
                long imgSize = byt.length;
                //超过给定大小时继续压缩
                while (imgSize > capacity * DEFAULT_TRANS_UNIT) {
                    //构造原图字节流
                    ByteArrayInputStream bais = new ByteArrayInputStream(byt);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Decodes the current bytes on each pass. Re-encoded size does not fall in
                    // exact proportion to the scale, so the loop runs again until the bytes fit or
                    // decoding fails.
                    BufferedImage bufferedImage = ImageIO.read(bais);
                    // ImageIO.read returns null when no reader handles the format, and the loop
                    // then stops with the bytes it has.
                    if (bufferedImage == null) {
                        break;
                    }

                    //计算压缩比开方
                    double rate = Math.sqrt((double) (capacity * DEFAULT_TRANS_UNIT) / imgSize);
                    // The square root of the byte ratio scales both sides, so the pixel count
                    // shrinks by that ratio. For a limit of 102400 bytes and an image of 409600
                    // bytes, rate is 0.5 and 2000x1000 becomes 1000x500.
                    int newWidth = (int) (bufferedImage.getWidth() * rate);
                    int newHeigth = (int) (bufferedImage.getHeight() * rate);

                    //构造压缩画布
                    BufferedImage compressImg = new BufferedImage(newWidth, newHeigth, BufferedImage.TYPE_INT_RGB);
                    // The scaled image is drawn onto a TYPE_INT_RGB canvas, so the output has no
                    // alpha channel.
                    compressImg.getGraphics().drawImage(bufferedImage, 0, 0, newWidth, newHeigth, null);

                    // The image is written back in the original suffix format, and the new byte
                    // count drives the next loop test.
                    ImageIO.write(compressImg, suffix, baos);
                    byt = baos.toByteArray();
                    imgSize = byt.length;

                    //关流
                    baos.close();
                    // ByteArray streams hold no system resources; these closes only release the
                    // references.
                    bais.close();
                }
                // Bytes are staged in a file named after the original under java.io.tmpdir, which
                // getTempDir normalizes; the path is passed through FileUtils.checkFileUrl first.
                String tempDir = System.getProperty("java.io.tmpdir");
                tempFilePath = getTempDir(tempDir) + fileName;
                File tempFile = new File(FileUtils.checkFileUrl(tempFilePath));
                try (OutputStream output = new FileOutputStream(tempFile);
                     BufferedOutputStream bufferedOutput = new BufferedOutputStream(output)) {
                    bufferedOutput.write(byt);
                }
                // fis is declared outside the try-with-resources so that the finally block can
                // close it and then delete the temporary file after the upload.
                fis = new FileInputStream(tempFile);
                FileItem newFileItem = new FileItem(fileName, fileItem.getPath(), fis);
                newFileItem.setCreateNewFileWhenExists(fileItem.isCreateNewFileWhenExists());
                // The new item keeps the caller's path and create-new flag but carries the
                // compressed bytes.
                return  upload(newFileItem);
            } catch (Exception e) {
                // Every failure, including a KDException from upload, is rewrapped as uploadFailed
                // with the item path.
                throw new KDException(e, BosErrorCode.uploadFailed, UPLOAD + fileItem.getPath() + " failed.");
            } finally {
                // The temporary file is deleted only after fis has been opened and has then closed
                // without error.
                if(fis != null){
                    try {
                        fis.close();
                        deleteTempImg(tempFilePath);
                    } catch ( IOException e) {
                        logger.error("close FileInputStream failed.",e);
                    }
                }
            }
        } else {
            // Non-image suffixes skip compression and rotation entirely.
            return  upload(fileItem);
        }
    }

    /**
     * Reads the whole stream into memory and uses two streams over the same bytes, because reading
     * the EXIF data consumes the first. With no rotation needed, the original bytes come back
     * untouched. Otherwise the angle becomes 360 minus the reported rotation, so a reported 90
     * leads to a 270-degree rotation on a canvas sized by calcRotatedRectangle.
     */
    private byte[] calRotateImage2Bytes(InputStream srcImgInputStream, String suffix) throws Exception {
        byte[] byt = IOUtils.toByteArray(srcImgInputStream);
        try (ByteArrayInputStream tempByteArray = new ByteArrayInputStream(byt);
             ByteArrayInputStream tempByteArrayRead = new ByteArrayInputStream(byt)) {
            int orientation = ImageUtils.getImageExifOrientation(tempByteArray);
            double degree = ImageUtils.getRotateByOrientation(orientation);
            if (degree == 0) {
                return byt;
            }
            degree = 360.0 - degree;
            BufferedImage image = ImageIO.read(tempByteArrayRead);
            int dataWidth = image.getWidth();
            int dataHeight = image.getHeight();
            Rectangle originalRect = new Rectangle(new Dimension(dataWidth, dataHeight));
            Rectangle rotatedRect = calcRotatedRectangle(originalRect, degree);

            BufferedImage fixImage = new BufferedImage(rotatedRect.width, rotatedRect.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = fixImage.createGraphics();
            // Integer offsets center the original image in the canvas before rotating around its
            // center; an odd size difference loses half a pixel.
            g2.translate((rotatedRect.width - dataWidth) / 2, (rotatedRect.height - dataHeight) / 2);
            g2.rotate(Math.toRadians(degree), dataWidth / 2, dataHeight / 2);
            g2.drawImage(image, null, null);
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The corrected image is re-encoded in the original suffix format.
                ImageIO.write(fixImage, suffix, baos);
                return (baos.toByteArray());
            }
        }
    }

    /**
     * For angles of 90 or more, an odd number of quarter turns swaps width and height on the
     * passed rectangle itself, and only the remainder below 90 is kept. For 400x300 at 270, 270/90
     * is 3, so the sides swap to 300x400, the remainder 0 adds nothing, and the result is 300x400.
     * At 180 the size is unchanged.
     */
    private Rectangle calcRotatedRectangle(Rectangle rectangle, double rotateByOrientation) {
        if (rotateByOrientation >= 90) {
            if (rotateByOrientation / 90 % 2 == 1) {
                int temp = rectangle.height;
                rectangle.height = rectangle.width;
                rectangle.width = temp;
            }
            rotateByOrientation %= 90;
        }

        // r is half the diagonal, and len is the chord a corner travels when rotated by the
        // residual angle on that circle.
        double r = Math.sqrt(rectangle.height * rectangle.height + rectangle.width * rectangle.width) / 2;
        double len = 2 * Math.sin(Math.toRadians(rotateByOrientation) / 2) * r;
        // The base angle of the isosceles triangle and the diagonal's angle to each side project
        // the chord onto the axes. Each projection is added on both sides, hence the doubling
        // below.
        double angelAlpha = (Math.PI - Math.toRadians(rotateByOrientation)) / 2;
        double angelDataWidth = Math.atan((double) rectangle.height / rectangle.width);
        double angelDataHeight = Math.atan((double) rectangle.width / rectangle.height);

        int len_data_width = (int) (len * Math.cos(Math.PI - angelAlpha - angelDataWidth));
        int len_data_height = (int) (len * Math.cos(Math.PI - angelAlpha - angelDataHeight));
        int desWidth = rectangle.width + len_data_width * 2;
        int desHeight = rectangle.height + len_data_height * 2;
        return new Rectangle(new Dimension(desWidth, desHeight));
    }

    /**
     * Converts backslashes to slashes and ensures a trailing slash, so "C:\\Temp" becomes
     * "C:/Temp/". For an empty string, lastIndexOf returns -1, which equals length minus 1, so
     * nothing is added.
     */
    private String getTempDir(String tempDir) {
        if(tempDir.contains("\\")){
            tempDir = tempDir.replaceAll("\\\\","/");
        }
        if (tempDir.lastIndexOf("/") != (tempDir.length() - 1)) {
            tempDir += "/";
        }
        return tempDir;
    }

    /**
     * Deletes only an existing regular file; a failed delete is logged as a warning and does not
     * throw.
     */
    private void deleteTempImg(String tempPath) {
        File file = new File(tempPath);
        if (file.exists() && file.isFile()) {
            if (!file.delete()) {
                logger.warn("删除文件失败!文件路径:" + FileUtils.checkFileUrl(file.getAbsolutePath()));
            }
        }
    }

    /**
     * The encoded real path is appended directly to the prefix. Because URLEncoder turns every "/"
     * into %2F, the encoded value never starts with "/", and only the prefix's trailing slash
     * decides whether one is inserted.
     */
    private CloseableHttpResponse excuteDownLoadRequest(CloseableHttpClient httpClient, String url, Map<String, String> headerMap) throws IOException, URISyntaxException {
        HttpGet get = new HttpGet();
        setCookie(get);
        String uri = null;
        url = URLEncoder.encode(getFileServiceExt().getRealPath(url), UTF_8);
        if (!httpUrlPrefix.endsWith("/") && !url.startsWith("/")) {
            uri = httpUrlPrefix + "/" + url;
        } else {
            uri = httpUrlPrefix + url;
        }
        URI u = new URI(uri);
        get.setURI(u);
        // Caller headers are set after setCookie with setHeader, so they replace any auth header
        // of the same name.
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            get.setHeader(entry.getKey(), entry.getValue());
        }
        CloseableHttpResponse response = httpClient.execute(get);
        // A 200 response is returned still open; the caller reads the body and closes it through
        // closeClientAndResponse.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return response;
        }

        // On any other status, the body becomes the message of a downloadFailed exception.
        HttpEntity resEntity = response.getEntity();
        String respStr = EntityUtils.toString(resEntity, UTF_8);
        throw new KDException(BosErrorCode.downloadFailed, respStr);
    }

    @Override
    public void download(String url, HttpServletResponse servletResponse, String userAgent) {
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        // try-with-resources closes the servlet output stream when the copy finishes or fails.
        try (OutputStream out = servletResponse.getOutputStream()) {
            Map<String, String> headerMap = new HashMap<String, String>();
            if (userAgent != null) {
                headerMap.put(USER_AGENT, userAgent);
            }
            client = getHttpClient();
            response = excuteDownLoadRequest(client, url, headerMap);
            // Headers and status must be copied before any body bytes, because the servlet
            // response cannot change them once it is committed.
            copyResponesStatus(response, servletResponse);

            InputStream in = response.getEntity().getContent();
            InputStream decode = getFileServiceExt().decode(url, in);
            byte[] buffer = new byte[8192];
            int len = 0;
            // Copies the decoded content in 8 KB chunks until end of stream.
            while ((len = decode.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
        } finally {
            closeClientAndResponse(client, response);
        }

    }

    @Override
    public void download(String url, OutputStream out, String userAgent) {
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {
            Map<String, String> headerMap = new HashMap<String, String>();
            if (userAgent != null) {
                headerMap.put(USER_AGENT, userAgent);
            }
            client = getHttpClient();
            response = excuteDownLoadRequest(client, url, headerMap);

            InputStream in = response.getEntity().getContent();
            InputStream decode = getFileServiceExt().decode(url, in);
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = decode.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
        } finally {
            closeClientAndResponse(client, response);
        }
    }

    @Override
    public Map<String, Object> download(String url, String userAgent, String ext) {
        Map<String, Object> result = new HashMap<String, Object>();
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {
            Map<String, String> headerMap = new HashMap<String, String>();
            if (userAgent != null) {
                headerMap.put(USER_AGENT, userAgent);
            }
            client = getHttpClient();
            response = excuteDownLoadRequest(client, url, headerMap);
            int statusCode = 0;
            for (Header header : response.getAllHeaders()) {
                String headerName = header.getName();
                String headerValue = header.getValue();
                if ("internalError".equals(headerName) && "true".equals(headerValue)) {
                    statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                    break;
                } else if ("isFileExist".equals(headerName) && "false".equals(headerValue)) {
                    statusCode = HttpStatus.SC_NO_CONTENT;
                    break;
                }
            }
            InputStream in = response.getEntity().getContent();
            in = getFileServiceExt().decode(url, in);
            // For txt files the stream is made markable, marked with no practical limit, scanned
            // by FileUtil.getFilecharset to detect the charset, then reset. The returned stream
            // therefore starts at byte 0, and the charset is stored under the
            // PreviewParams.CHARSET name.
            if ("txt".equalsIgnoreCase(ext)) {
                InputStream tempIn = null;
                if (!in.markSupported()) {
                    tempIn = new BufferedInputStream(in);
                } else {
                    tempIn = in;
                }
                tempIn.mark(Integer.MAX_VALUE);
                String fileCharset = FileUtil.getFilecharset(tempIn);
                logger.info(String.format("txt文件编码为%s", fileCharset));
                result.put(PreviewParams.CHARSET.getEnumName(), fileCharset);
                tempIn.reset();
                result.put(INPUT_STREAM, tempIn);
            } else {
                result.put(INPUT_STREAM, in);
            }
            result.put(STATUS_CODE, statusCode);
        } catch (KDException e) {
            closeClientAndResponse(client, response);
            throw e;
        } catch (Exception e) {
            closeClientAndResponse(client, response);
            throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
        }

        return result;
    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        InputStream in = null;
        try {
            String realPath = URLEncoder.encode(getFileServiceExt().getRealPath(path), UTF_8);
            String url = httpUrlPrefix + (!httpUrlPrefix.endsWith("/") && !realPath.startsWith("/") ? "/" : "") + realPath;
            setCookie(header);
            // The same property value is passed for both timeout arguments.
            int connectTimeout = Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
            Map<String, Object> result = HttpFileClient.getFileStreamAndHeader(url, connectTimeout, connectTimeout, header);
            // Server response headers are copied into the caller's resHeader map so the caller can
            // inspect them after the call.
            resHeader.putAll((HashMap<String, String>) result.get("header"));
            resHeader.put("", "");
            in = (InputStream) result.get("INPUT_STREAM");
            // When preview=true the server must report fromCache=true. Otherwise a server-side
            // error flag or a missing file fails the call, and the stream body is appended to the
            // message.
            if ("true".equals(header.get("preview"))) {
                if (!"true".equals(resHeader.get("fromCache"))) {
                    throw new KDException(BosErrorCode.downloadFailed, Resources.getString("从文件服务器中获取预览缓存失败",
                            "AbstractFileService_2", BOS_FILESERVICE_SDK, new Object[0]));
                }
            } else if ("true".equals(resHeader.get("internalError")) || "false".equals(resHeader.get("isFileExist"))) {
                throw new KDException(BosErrorCode.downloadFailed, Resources.getString("从文件服务器中获取图片,txt文件,或pdf流失败",
                        "AbstractFileService_2", BOS_FILESERVICE_SDK, new Object[0]) + IOUtils.toString(in));
            }
            in = getFileServiceExt().decode(path, in);
        } catch (Exception e) {
            // Any failure, including the KDException thrown above, closes the raw stream and is
            // rewrapped with its message.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    logger.info("close in fail", e1);
                }
            }
            throw new KDException(e, BosErrorCode.downloadFailed, e.getMessage());
        }
        InputStream tempIn;
        // txt streams are wrapped only to support mark/reset for callers; no mark is set here.
        if ("txt".equalsIgnoreCase(ext) && !in.markSupported()) {
            tempIn = new BufferedInputStream(in);
        } else {
            tempIn = in;
        }
        return tempIn;
    }

    @Override
    public InputStream getInputStream(String url) {
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {
            Map<String, String> headerMap = new HashMap<String, String>();
            client = getHttpClient();
            response = excuteDownLoadRequest(client, url, headerMap);

            InputStream in = response.getEntity().getContent();
            return getFileServiceExt().decode(url, in);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
        }
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        // Each preview operation builds its service through PreviewServiceFactory with this
        // instance and passes the arguments on unchanged.
        return PreviewServiceFactory.getPreviewService(this).preview(fileName, path, userAgent);
    }

    @Override
    public void removePreview(String id) {
        PreviewServiceFactory.getPreviewService(this).removePreview(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return PreviewServiceFactory.getPreviewService(this)
                .previewFromCache(fileName, path, userAgent, cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return PreviewServiceFactory.getPreviewService(this).previewWPS(fileName, path, userAgent, config);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        return PreviewServiceFactory.getPreviewService(this).previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String,String> config){
        PreviewServiceFactory.getPreviewService(this).deletePreviewCacheWps(url, config);
    }

    @Override
    public void deletePreviewWps(String path, Map<String,String> config){
        PreviewServiceFactory.getPreviewService(this).deletePreviewWps(path, config);
    }

    /**
     * Copies only headers the servlet response does not already have, so headers set earlier win.
     * The status copied is always 200, because excuteDownLoadRequest throws on any other status.
     */
    private void copyResponesStatus(HttpResponse response, HttpServletResponse servletResponse) {
        Header[] hds = response.getAllHeaders();
        for (Header h : hds) {
            if (servletResponse.getHeader(h.getName()) == null) {
                servletResponse.addHeader(h.getName(), h.getValue());
            }
        }
        servletResponse.setStatus(response.getStatusLine().getStatusCode());
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zout = null;
        try {
            // Entry names are encoded as GBK. Loose files go in at the archive root first, then
            // each directory tree is added recursively.
            zout = new ZipOutputStream(out);
            zout.setEncoding("gbk");
            filesZip(request.getFiles(), zout, userAgent, "");
            DirsZip(request.getDirs(), zout, userAgent, "");
        } catch (Exception e) {
            // Exceptions pass through unchanged; the finally block still closes the zip, which
            // finishes the archive and closes the underlying stream.
            throw e;
        } finally {
            if (zout != null) {
                try {
                    zout.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        OutputStream out = null;
        try {
            out = servletResponse.getOutputStream();
            batchDownload(request, out, userAgent);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

    }

    /**
     * 获取文件服务器允许的扩展名
     */
    @Override
    public List<String> getAllowExtensions() {
        // Reads the body before checking the status, so a non-200 reply carries the server text.
        // An "error" status with an empty description falls through to parsing "data". Data is
        // split on commas: "jpg,png,,pdf" gives jpg, png, an empty string and pdf, and a null map
        // or empty data gives an empty list.
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        List<String> result = new ArrayList<>();
        try {
            client = getHttpClient();
            HttpGet get = new HttpGet();
            setCookie(get);
            String uri = null;
            if (!httpUrlPrefix.endsWith("/")) {
                uri = httpUrlPrefix + "/file/getAllowExtensions.do";
            } else {
                uri = httpUrlPrefix + "file/getAllowExtensions.do";
            }
            URI url = new URI(uri);
            get.setURI(url);

            response = client.execute(get);
            HttpEntity resEntity = response.getEntity();
            String respStr = EntityUtils.toString(resEntity, UTF_8);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new KDException(BosErrorCode.fileserviceException, respStr);
            }

            Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
            if (responseMap != null) {
                if (ERROR.equals(responseMap.get(STATUS))) {
                    String description = responseMap.get(DESCRIPTION);
                    if (isNotEmpty(description)) {
                        throw new KDException(BosErrorCode.fileserviceException, description);
                    }
                }
                String data = responseMap.get("data");
                if (data != null && data.length() > 0) {
                    for (String str : data.split(",")) {
                        result.add(str);
                    }
                }
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.fileserviceException);
        } finally {
            closeClientAndResponse(client, response);
        }
        return result;
    }

    /**
     * 获取文件服务器禁止的扩展名
     */
    @Override
    public List<String> getForbiddenExtensions() {
        // Same request, error handling and comma parsing as getAllowExtensions, against the
        // forbidden-extensions endpoint.
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        List<String> result = new ArrayList<>();
        try {
            client = getHttpClient();
            HttpGet get = new HttpGet();
            setCookie(get);
            String uri = null;
            if (!httpUrlPrefix.endsWith("/")) {
                uri = httpUrlPrefix + "/file/getForbiddenExtensions.do";
            } else {
                uri = httpUrlPrefix + "file/getForbiddenExtensions.do";
            }
            URI url = new URI(uri);
            get.setURI(url);

            response = client.execute(get);
            HttpEntity resEntity = response.getEntity();
            String respStr = EntityUtils.toString(resEntity, UTF_8);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new KDException(BosErrorCode.fileserviceException, respStr);
            }

            Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
            if (responseMap != null) {
                if (ERROR.equals(responseMap.get(STATUS))) {
                    String description = responseMap.get(DESCRIPTION);
                    if (isNotEmpty(description)) {
                        throw new KDException(BosErrorCode.fileserviceException, description);
                    }
                }
                String data = responseMap.get("data");
                if (data != null && data.length() > 0) {
                    for (String str : data.split(",")) {
                        result.add(str);
                    }
                }
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.fileserviceException);
        } finally {
            closeClientAndResponse(client, response);
        }
        return result;
    }

    /**
     * A null array adds nothing and null entries are skipped; every file goes under the same zip
     * directory.
     */
    private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
        if (files != null) {
            for (BatchDownloadRequest.File file : files) {
                if (file != null) {
                    simpleFileZip(file, out, userAgent, path);
                }
            }
        }
    }

    /**
     * 将各目录递归写入zip
     */
    private void DirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
        // Each directory receives the same parent path, and simpleDirZip extends it with the
        // directory's own name.
        if (dirs != null) {
            for (BatchDownloadRequest.Dir dir : dirs) {
                simpleDirZip(dir, out, userAgent, path);
            }
        }
    }

    /**
     * 将单个目录下的文件和子目录写入zip，path为该目录在zip中的上级路径
     */
    private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {

        String dirname = dir.getName();
        // The child path is the directory name at the root and parent/name below it, so "" becomes
        // "docs" and "docs" becomes "docs/img".
        filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
        DirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
    }

    /**
     * @param file      file to download from server
     * @param out       zip
     * @param userAgent user agent of the request
     * @param path      directory of entry in zip
     */
    private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent, String path) {

        // Opens one client per file and builds the URL the same way as excuteDownLoadRequest. A
        // malformed URI is reported with the encoded path.
        CloseableHttpClient client = getHttpClient();
        String url = file.getUrl();
        String entryName = file.getName();
        HttpGet get = new HttpGet();
        try {
            setCookie(get);
            String uri = null;
            url = URLEncoder.encode(getFileServiceExt().getRealPath(url), UTF_8);
            if (!httpUrlPrefix.endsWith("/") && !url.startsWith("/")) {
                uri = httpUrlPrefix + "/" + url;
            } else {
                uri = httpUrlPrefix + url;
            }
            URI u = new URI(uri);
            get.setURI(u);

        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, "url illegal:" + url);
        }

        // The user agent is set after setCookie, so it is added alongside the auth header.
        if (userAgent != null) {
            get.setHeader(USER_AGENT, userAgent);
        }

        InputStream in = null;
        try {
            HttpResponse response = client.execute(get);
            // A non-200 file aborts the whole batch; the exception travels up through filesZip to
            // batchDownload.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new KDException(BosErrorCode.downloadFailed, EntityUtils.toString(response.getEntity(), UTF_8));
            }
            in = getFileServiceExt().decode(file.getUrl(), response.getEntity().getContent());
            doZip(in, out, path, entryName);
        } catch (Exception e) {
            // Every failure here, including the non-200 KDException above, is rewrapped with the
            // encoded URL.
            throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            try {
                client.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }

    }

    /**
     * An empty directory puts the entry at the root; otherwise the name becomes "dir/name". The
     * entry is closed after the copy so that the next putNextEntry starts cleanly.
     */
    private void doZip(InputStream in, ZipOutputStream out, String dir, String entryName) throws IOException {
        if (!"".equals(dir)) {
            entryName = dir + "/" + entryName;
        }
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        int len = 0;
        byte[] buffer = new byte[8192];
        BufferedInputStream bufferedIn = new BufferedInputStream(in);
        while ((len = bufferedIn.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
        out.closeEntry();
        // Closing the buffered wrapper also closes in; the caller's finally block then closes it a
        // second time.
        bufferedIn.close();
    }

    @Override
    public boolean exists(String path) {
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        try {

            client = getHttpClient();
            HttpGet get = new HttpGet();
            setCookie(get);
            String uri;
            path = URLEncoder.encode(getFileServiceExt().getRealPath(path), UTF_8);
            if (!httpUrlPrefix.endsWith("/")) {
                uri = httpUrlPrefix + "/file/exists.do?path=" + path;
            } else {
                uri = httpUrlPrefix + "file/exists.do?path=" + path;
            }
            URI url = new URI(uri);
            get.setURI(url);

            response = client.execute(get);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();
                String respStr = EntityUtils.toString(resEntity, UTF_8);
                throw new KDException(BosErrorCode.downloadFailed, respStr);
            }

            String respStr = EntityUtils.toString(response.getEntity(), UTF_8);
            Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
            //返回data字段且等于true代表存在文件
            String data = responseMap.get("data");
            // A missing "data" value returns false rather than throwing.
            return data == null ? false : (data.equals("true") ? true : false);
        } catch (KDException e) {
            logger.error(e);
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("call AbstractFileService#exist err found, path: %s", path));
        } finally {
            closeClientAndResponse(client, response);
        }
    }

    /**
     * Builds a new client on every call and honors JVM proxy and SSL system properties. One
     * property value, default 5000 ms, sets both the connection-request timeout and the connect
     * timeout.
     */
    private CloseableHttpClient getHttpClient() {
        int connectTimeout = Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
        return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(RequestConfig.custom()
                .setConnectionRequestTimeout(connectTimeout).setConnectTimeout(connectTimeout).build()).build();
    }

}
