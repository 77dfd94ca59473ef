/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android is not served):
 * writes a SoapObject body as elements and reads the answer body back into SoapObjects (an element
 * with child elements) and Strings (a leaf). The app sets dotNet (.NET style: properties without a
 * namespace take the request's) and calls setAddAdornments (xsi:type on values).
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String XSD = "http://www.w3.org/2001/XMLSchema";

	/** .NET style. */
	public boolean dotNet;
	private boolean adornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** Sets whether values carry their xsi:type. */
	public void setAddAdornments(boolean adornments) {
		this.adornments = adornments;
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		if (adornments) {
			writer.setPrefix("xsi", XSI);
			writer.setPrefix("xsd", XSD);
		}
		writer.setPrefix("", request.namespace);
		writer.startTag(request.namespace, request.name);
		for (PropertyInfo property : request.properties) {
			String namespace = property.namespace != null ? property.namespace : dotNet ? request.namespace : "";
			writer.startTag(namespace, property.name);
			if (adornments && property.type == PropertyInfo.STRING_CLASS) {
				writer.attribute(XSI, "type", "xsd:string");
			}
			writer.text(String.valueOf(property.value));
			writer.endTag(namespace, property.name);
		}
		writer.endTag(request.namespace, request.name);
	}

	@Override
	protected Object readBody(Element content) {
		return read(content);
	}

	private static Object read(Element element) {
		SoapObject object = new SoapObject(element.getNamespace(), element.getName());
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getType(i) == Element.ELEMENT) {
				PropertyInfo property = new PropertyInfo();
				property.setName(element.getElement(i).getName());
				property.setValue(read(element.getElement(i)));
				object.addProperty(property);
			}
		}
		return object.properties.isEmpty() && element.getChildCount() > 0 ? text(element) : object;
	}
}
