/*
 * Creates FileStorageService implementations by reflection and keeps one shared instance per
 * service type in a static concurrent map.
 */
package kd.bos.fileservice.spiimpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.util.StringUtils;

public class FileStorageSPIFactory {
    /**
     * Keyed by fileServiceType; each value is the single instance handed to every caller for that
     * type.
     */
    private static Map<String,FileStorageService> fileStorageService = new ConcurrentHashMap<>();
    /**
     * className is used only when the type has no cached instance, so a different className for an
     * existing type is ignored. If two threads race, putIfAbsent keeps the first stored instance
     * and discards the other, so both callers return the same object.
     */
    public static FileStorageService getFileStorageService(String fileServiceType,String className ){
        FileStorageService instance = fileStorageService.get(fileServiceType);
        if(instance==null){
            if(StringUtils.isEmpty(className)){
                throw new KDException(BosErrorCode.fileServerNotConfigured,"fileStorage.className cannot be empty.");
            }
            instance = createByClassName(className);
            FileStorageService existing = fileStorageService.putIfAbsent(fileServiceType,instance);
            if(existing!=null){
                instance = existing;
            }
        }
        return instance;
    }

    /**
     * The class needs an accessible no-argument constructor. Any failure, including a class that
     * does not implement FileStorageService, becomes a bOSNotImplemented KDException.
     */
    private static FileStorageService createByClassName(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            return (FileStorageService) clazz.newInstance();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOSNotImplemented,"Can't create FileStorage by class:"+className);
        }
    }
}
