/*
 * Stand-in for org.ksoap2.serialization.SoapObject (ksoap2-android is not served): a named element
 * with its properties in order, each a String or a nested SoapObject: addProperty, hasProperty and
 * getProperty(name).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** Adds a property. */
	public void addProperty(PropertyInfo property) {
		properties.add(property);
	}

	/** The value of the first property of that name, or null. */
	public Object getProperty(String name) {
		for (PropertyInfo property : properties) {
			if (property.name.equals(name)) {
				return property.value;
			}
		}
		return null;
	}

	/** Whether a property of that name is present. */
	public boolean hasProperty(String name) {
		for (PropertyInfo property : properties) {
			if (property.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append("{");
		for (PropertyInfo property : properties) {
			text.append(property.name).append("=").append(property.value).append("; ");
		}
		return text.append("}").toString();
	}
}
