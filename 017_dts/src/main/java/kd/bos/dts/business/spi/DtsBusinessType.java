package kd.bos.dts.business.spi;

/**
 * A business type of data sync configs (ServiceLoader provider): its code and name.
 */
public interface DtsBusinessType {
    String getBusinessTypeCode();

    String getBusinessTypeName();
}
