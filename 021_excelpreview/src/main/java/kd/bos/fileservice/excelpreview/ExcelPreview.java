package kd.bos.fileservice.excelpreview;

import java.io.InputStream;
import java.util.Map;

/**
 * Online preview of Excel files: store a preview (a zip of its html export) and get its address.
 */
public interface ExcelPreview {
    Map<String, Object> preview(String id, InputStream in);

    void remove(String id);

    void addWartermarkData(String id, InputStream iconStream);
}
