package kd.bos.excelpreview.storage;

/**
 * The preview storage: Redis (tempfile.redis, else the sessionless cache's Redis).
 */
public class ExcelPreviewStorageFactory {
    private static final ExcelPreviewStorage redisStorage = new RedisExcelPreviewStorage();

    private ExcelPreviewStorageFactory() {
    }

    public static ExcelPreviewStorage getRedisStorage() {
        return redisStorage;
    }
}
