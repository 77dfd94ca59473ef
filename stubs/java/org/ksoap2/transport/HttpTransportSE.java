/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE (ksoap2-android is not served): posts the
 * SOAP 1.2 envelope to the service URL over HTTP and parses the answer into it; with debug set it
 * logs the request and the answer.
 */
package org.ksoap2.transport;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	/** Debug. */
	public boolean debug;
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		KXmlSerializer writer = new KXmlSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
		OutputStream out = connection.getOutputStream();
		out.write(request.toByteArray());
		out.close();

		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0; ) {
			response.write(buffer, 0, n);
		}
		connection.disconnect();
		if (debug) {
			Log.d("HttpTransportSE", request.toString("UTF-8") + "\n" + response.toString("UTF-8"));
		}
		if (response.size() == 0) {
			throw new IOException("HTTP " + code + " without a SOAP answer");
		}
		KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new ByteArrayInputStream(response.toByteArray()), "UTF-8");
		envelope.parse(parser);
		if (code >= 400) {
			throw new IOException("HTTP " + code);
		}
	}
}
