/*
 * Maps business type codes to names, filled once at class load from every DtsBusinessType
 * implementation ServiceLoader finds; a later one with the same code replaces the earlier.
 */
package kd.bos.dts.business;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.business.spi.DtsBusinessType;

public class DtsBusinessTypeFactory {
    private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    static {
        ServiceLoader<DtsBusinessType> load = ServiceLoader.load(DtsBusinessType.class);
        for (DtsBusinessType dtsBusinessType : load) {
            cache.put(dtsBusinessType.getBusinessTypeCode(),dtsBusinessType.getBusinessTypeName());
        }
    }

    public static String getName(String code){
        return cache.get(code);
    }

    public static Map<String, String> getAll(){
        // Returns the live cache, not a copy.
        return cache;
    }

}
