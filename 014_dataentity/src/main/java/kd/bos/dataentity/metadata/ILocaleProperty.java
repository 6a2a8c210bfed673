/*
 * Optional hooks for multilingual properties. The interface does not extend IDataEntityProperty,
 * and each default is a no-op or returns null until a property class overrides it.
 */
package kd.bos.dataentity.metadata;

public interface ILocaleProperty {
	
	public default void setGlangValue(Object dataEntity,Object value) {
	  
	}
	public default IDataEntityProperty getLocaleCollectionProperty() {
		return null;
	}
	public default IDataEntityProperty getLangProperty() {
		return null;
	}
}
