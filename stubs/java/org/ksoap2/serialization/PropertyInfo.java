/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo (ksoap2-android is not served), with the
 * members the app calls: setName, setValue, setNamespace, type and STRING_CLASS.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	/** The type of a string property. */
	public static final Class STRING_CLASS = String.class;

	/** The type of the property. */
	public Object type;
	String name;
	String namespace;
	Object value;

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Sets the value. */
	public void setValue(Object value) {
		this.value = value;
	}

	/** Sets the namespace. */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
