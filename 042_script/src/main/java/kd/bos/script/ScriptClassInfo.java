package kd.bos.script;

import java.io.Serializable;

/**
 * A class that scripts can use: its script name and namespace, the Java class behind it, whether
 * it is a built-in (primitive) type and whether it is listed to users (publishing).
 */
public class ScriptClassInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String javaClassName;
	private String namespace;
	private boolean publishing;
	private boolean primitive;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJavaClassName() {
		return javaClassName;
	}

	public void setJavaClassName(String javaClassName) {
		this.javaClassName = javaClassName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public boolean isPublishing() {
		return publishing;
	}

	public void setPublishing(boolean publishing) {
		this.publishing = publishing;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public void setPrimitive(boolean primitive) {
		this.primitive = primitive;
	}

	@Override
	public String toString() {
		return namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
	}
}
