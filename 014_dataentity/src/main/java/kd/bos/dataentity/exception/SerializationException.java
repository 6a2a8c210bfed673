/*
 * Exception for serialization failures that carries a SerializationExceptionData record of when
 * and where the failure happened. The constructor that takes data freezes the record by calling
 * SetIsReadonly, after which its setters throw IllegalAccessError, so callers must fill in the
 * record before constructing. getMessage appends lines for timing, element name and severity after
 * the base message.
 */
package kd.bos.dataentity.exception;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class SerializationException extends OrmException implements Serializable
{
  private static final long serialVersionUID = 4237333903782380972L;
  private static final String BOS_DATAENTITY = "bos-dataentity";
  private SerializationExceptionData _exData;
  
  /**
   * Leaves _exData null, so getMessage returns only the base message.
   */
  public SerializationException()
  {
  }
  
  public SerializationException(String code, String message, SerializationExceptionData data)
  {
    this(code, message, data, (RuntimeException)null);
  }
  
  public SerializationException(String code, String message, SerializationExceptionData data, RuntimeException inner) {
    super(code, message, inner);
    // A null record is rejected, so every exception built through this path has data for
    // getMessage to format.
    if (data == null) {
      throw new IllegalArgumentException("data");
    }
    data.SetIsReadonly();
    this._exData = data;
  }
  
  public final SerializationExceptionData getExceptionData()
  {
    return this._exData;
  }
  
  @Override
  public String getMessage()
  {
    if (this._exData == null) {
      return super.getMessage();
    }
    StringBuilder sb = new StringBuilder();
    if (super.getMessage() != null) {
      sb.append(super.getMessage());
    }
    sb.append("\n");
    // The timing line uses the deserialization label when onReading is true, otherwise
    // serialization; the level line likewise shows warning when canIgnore is true, otherwise
    // error. Example: onReading true, element "Name", canIgnore false gives the base message, a
    // newline, then lines for deserialization, Name and error.
    sb.append(String.format(ResManager.loadKDString("时机：%s\n", "SerializationException_0", "bos-dataentity"), new Object[] { this._exData.getOnReading() ? ResManager.loadKDString("反序列化", "SerializationException_1", "bos-dataentity") : ResManager.loadKDString("序列化", "SerializationException_2", "bos-dataentity") }));
    sb.append(String.format(ResManager.loadKDString("位置：%s\n", "SerializationException_3", "bos-dataentity"), new Object[] { this._exData.getElementName() }));
    sb.append(String.format(ResManager.loadKDString("级别：%s\n", "SerializationException_4", "bos-dataentity"), new Object[] { this._exData.getCanIgnore() ? ResManager.loadKDString("警告", "SerializationException_5", "bos-dataentity") : ResManager.loadKDString("错误", "SerializationException_6", "bos-dataentity") }));
    
    return sb.toString();
  }
  
  public static final class SerializationExceptionData implements Serializable {
    private static final long serialVersionUID = 3076585368520417463L;
    private boolean _onReading;
    private boolean _canIgnore;
    private String _elementName;
    /**
     * One-way flag: nothing here clears it once SetIsReadonly has set it.
     */
    private boolean _isReadonly;
    
    public boolean getOnReading() {
      return this._onReading;
    }
    
    public void setOnReading(boolean value) {
      if (this._isReadonly) {
        throw new IllegalAccessError();
      }
      this._onReading = value;
    }
    
    public boolean getCanIgnore() {
      return this._canIgnore;
    }
    
    public void setCanIgnore(boolean value) {
      if (this._isReadonly) {
        throw new IllegalAccessError();
      }
      this._canIgnore = value;
    }
    
    public String getElementName() {
      return this._elementName;
    }
    
    public void setElementName(String value) {
      if (this._isReadonly) {
        throw new IllegalAccessError();
      }
      this._elementName = value;
    }
    
    public void SetIsReadonly()
    {
      this._isReadonly = true;
    }
  }
}
