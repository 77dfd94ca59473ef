/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo (ksoap2-android is not served), with the
 * shrunk member names the app calls: a(name), b(value), b(namespace), l (type), b (string type).
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	/** The type of a string property. */
	public static final Class b = String.class;

	/** The type of the property. */
	public Object l;
	String name;
	String namespace;
	Object value;

	/** Sets the name. */
	public void a(String name) {
		this.name = name;
	}

	/** Sets the value. */
	public void b(Object value) {
		this.value = value;
	}

	/** Sets the namespace. */
	public void b(String namespace) {
		this.namespace = namespace;
	}
}
