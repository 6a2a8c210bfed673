package kd.bos.fileservice.preview;

import java.io.InputStream;
import java.util.Map;

import kd.bos.fileservice.FileService;

/**
 * Online preview of stored files: as they are (pdf, text, pictures), from a preview cached on the
 * file server, or converted by the preview converter (yunpan) or the WPS transfer service.
 */
public interface PreviewService {

    /**
     * Binds a preview service to the file service it reads files from; a file service itself needs
     * none.
     */
    default void init(FileService fileService) {
    }

    Map<String, Object> preview(String fileName, String path, String userAgent);

    void removePreview(String id);

    Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

    Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

    Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config);

    void deletePreviewCacheWps(String url, Map<String, String> config);

    void deletePreviewWps(String path, Map<String, String> config);
}
