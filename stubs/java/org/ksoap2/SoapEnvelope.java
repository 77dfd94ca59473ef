/*
 * Stand-in for org.ksoap2.SoapEnvelope (ksoap2-android is not served): the SOAP envelope with its
 * header elements and body, written with an XmlSerializer and read back with an XmlPullParser.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
	/** SOAP 1.2, the only version the app speaks. */
	public static final int VER12 = 120;
	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

	public int version;
	public String env = ENV2003;
	public Element[] headerOut;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** Writes the whole envelope: the header elements, then the body. */
	public void write(XmlSerializer writer) throws IOException {
		writer.startDocument("UTF-8", null);
		writer.setPrefix("soap", env);
		writer.startTag(env, "Envelope");
		if (headerOut != null) {
			writer.startTag(env, "Header");
			for (Element element : headerOut) {
				element.write(writer);
			}
			writer.endTag(env, "Header");
		}
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
		writer.endDocument();
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
		((Element) bodyOut).write(writer);
	}

	/** Reads an answer envelope into bodyIn; a Fault in the body is thrown as an IOException. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		Document document = new Document();
		document.parse(parser);
		Element envelope = document.getRootElement();
		Element body = envelope.getElement(envelope.indexOf(env, "Body", 0));
		Element content = null;
		for (int i = 0; i < body.getChildCount() && content == null; i++) {
			content = body.getType(i) == Element.ELEMENT ? body.getElement(i) : null;
		}
		if (content != null && "Fault".equals(content.getName())) {
			throw new IOException("SOAP Fault: " + text(content).trim());
		}
		bodyIn = readBody(content);
	}

	protected Object readBody(Element content) {
		return content;
	}

	/** All the text under an element. */
	protected static String text(Element element) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < element.getChildCount(); i++) {
			text.append(element.isText(i) ? element.getText(i) : element.getType(i) == Element.ELEMENT ? text(element.getElement(i)) + " " : "");
		}
		return text.toString();
	}
}
