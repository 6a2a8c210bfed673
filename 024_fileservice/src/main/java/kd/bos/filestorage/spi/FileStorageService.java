package kd.bos.filestorage.spi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * A file storage that FileServiceImpl keeps files in, named by the setting
 * attachmentServer.fileStorage.className (imageServer..., ereceipt...) and made by its no-argument
 * constructor.
 */
public interface FileStorageService {

    void setConfig(FileStorageConfig config);

    /**
     * Stores the stream under path and returns the path to ask for it by.
     */
    String upload(InputStream in, String path, String fileName, boolean createNewFileWhenExists,
            Map<String, String> headers) throws Exception;

    void download(String path, OutputStream out, String userAgent) throws Exception;

    /**
     * The stored file's content; the caller closes it.
     */
    InputStream getInputStream(String path, String userAgent) throws Exception;

    void delete(String path) throws Exception;

    boolean exists(String path) throws Exception;

    List<String> getForbiddenExtensions() throws Exception;

    List<String> getAllowExtensions() throws Exception;

    String getTicket() throws Exception;

    /**
     * Ends a unit of use (connections it opened).
     */
    void close() throws Exception;
}
