/*
 * Holds named string constants for file preview, each paired with an index. The strings mix status
 * keys and values, a ready-made JSON reply for a missing file, a date pattern, cache path names
 * and charset names. Lookups go by index or by string.
 */
package kd.bos.fileservice.enums;

/**
 * 预览常量，请勿擅自修改
 *
 */
public enum PreviewParams {

    FALSE("false", 0),
    TRUE("true", 1),
    STATUS("status", 2),
    DESCRIPTION("description", 3),
    SUCCESS("success", 4),
    ERROR("error", 5),
    URL("url", 6),
    NOT_NEED_CHANGE("notNeedChange", 7),
    BAD_EXT("badExt", 8),
    PDF_SUCCESS("pdf_success", 9),
    XLSX_SUCCESS("xlsx_success", 10),
    RESULT("result", 11),
    GET_IN_CACHE_SUCCESS("get_pdf_in_cache_success", 12),
    File_Is_Not_Exist("{\"description\":\"file is not exist.\",\"status\":\"success\"}", 13),
    //日期
    Date_Formatter("yyyy-MM-dd HH:mm:ss", 14),

    //预览配置&缓存的文件名称
    Preview_Properties_Path("/previewProperties", 15),
    Preview_Cache_Path("/previewcache", 16),
    Preview_Out_Datetime_Path("/cacheDates", 17),
    //编码格式
    UTF_8("utf-8",18),
    ANSI("ANSI",19),
    UNICODE("Unicode",20),
    UNICODE_BIG_ENDIAN("Unicode big endian",21),

    CHARSET("charset",22);


    private String enumName;
    private int index;

    PreviewParams(String enumName, int index) {
        this.enumName = enumName;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getEnumName() {
        return enumName;
    }

    @Override
    public String toString() {
        // Renders both parts, e.g. STATUS prints as status:2, so use getEnumName when only the
        // string is wanted.
        return enumName + ":" + index;
    }

    /**
     * Linear scan over values(); indexes run 0 to 22 without repeats, and an unknown index gives
     * null.
     */
    public static PreviewParams getEnumByIndex(int index) {
        for (PreviewParams item : PreviewParams.values()) {
            if (item.getIndex() == index) {
                return item;
            }
        }
        return null;
    }

    /**
     * Case-insensitive match, so "SUCCESS" finds SUCCESS; no match, including a null argument,
     * gives null.
     */
    public static PreviewParams getEnumByEnumName(String enumName) {
        for (PreviewParams item : PreviewParams.values()) {
            if (item.getEnumName().equalsIgnoreCase(enumName)) {
                return item;
            }
        }
        return null;
    }
}
