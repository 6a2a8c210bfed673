package kd.bos.fileservice.excelpreview;

import kd.bos.excelpreview.ExcelPreviewServiceImpl;

/**
 * The Excel preview service (ExcelPreviewServiceImpl, previews kept in Redis).
 */
public class ExcelPreviewFactory {

    public static ExcelPreview getExcelPreview() {
        return new ExcelPreviewServiceImpl();
    }
}
