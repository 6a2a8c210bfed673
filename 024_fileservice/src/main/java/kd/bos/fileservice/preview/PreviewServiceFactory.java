package kd.bos.fileservice.preview;

import kd.bos.fileservice.FileService;

/**
 * The preview service of a file service (DefaultPreviewServiceImpl bound to it).
 */
public class PreviewServiceFactory {

    public static PreviewService getPreviewService(FileService fileService) {
        PreviewService service = new DefaultPreviewServiceImpl();
        service.init(fileService);
        return service;
    }
}
