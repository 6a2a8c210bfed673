package kd.bos.excelpreview.storage;

import java.io.InputStream;

/**
 * Where Excel previews (a zip of the exported html files) are kept while they can be viewed.
 */
public interface ExcelPreviewStorage {
    InputStream getInputStream(String id);

    void storage(String id, InputStream inputStream, int timeOut);

    void remove(String id);
}
