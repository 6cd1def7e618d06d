/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves: a small SOAP 1.1
 * client of its own, holding only what SoapNetworkManager uses. This class writes the request
 * envelope around bodyOut and reads the answer's first body element into bodyIn.
 */
package org.ksoap2;

import android.util.Xml;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SOAP envelope: the namespaces it is written with, the request body and the parsed answer.
 */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public String env = "http://schemas.xmlsoap.org/soap/envelope/";
	public String enc = "http://schemas.xmlsoap.org/soap/encoding/";
	public String xsd = "http://www.w3.org/2001/XMLSchema";
	public String xsi = "http://www.w3.org/2001/XMLSchema-instance";

	/** The answer's first body element, a SoapObject whose properties are its children. */
	public Object bodyIn;

	/** The request: a SoapObject written as the body's element. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}

	/** The request envelope as XML text. */
	public String toXml() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:i=\"").append(xsi).append("\" xmlns:d=\"").append(xsd)
				.append("\" xmlns:c=\"").append(enc).append("\" xmlns:v=\"").append(env).append("\">");
		xml.append("<v:Header /><v:Body><n0:").append(request.getName()).append(" xmlns:n0=\"")
				.append(escape(request.getNamespace())).append("\" c:root=\"1\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			if (value == null) {
				xml.append('<').append(name).append(" i:nil=\"true\" />");
			} else {
				String type = value instanceof Integer ? "d:int" : "d:string";
				xml.append('<').append(name).append(" i:type=\"").append(type).append("\">")
						.append(escape(value.toString())).append("</").append(name).append('>');
			}
		}
		xml.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	/** Reads an answer envelope; a SOAP fault becomes an IOException with the fault's text. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
				if (parser.nextTag() == XmlPullParser.START_TAG) {
					boolean fault = "Fault".equals(parser.getName());
					Object body = readValue(parser, true);
					if (fault) {
						throw new IOException(body.toString());
					}
					bodyIn = body;
				}
				return;
			}
		}
		throw new XmlPullParserException("no SOAP body in the answer");
	}

	/** The element the parser stands on: text, or a SoapObject when it has child elements. */
	private static Object readValue(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
		SoapObject object = asObject ? new SoapObject(parser.getNamespace(), parser.getName()) : null;
		String namespace = parser.getNamespace();
		String name = parser.getName();
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new SoapObject(namespace, name);
				}
				String child = parser.getName();
				object.addProperty(child, readValue(parser, false));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of the answer");
			}
		}
		return object != null ? object : text.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
