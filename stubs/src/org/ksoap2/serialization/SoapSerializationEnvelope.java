/*
 * Small replacement for the ksoap2 SOAP client (no registry here serves it): writes the request
 * object as a SOAP 1.2 envelope and reads the reply's body back into SoapObjects.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	public static final String ENV = "http://www.w3.org/2003/05/soap-envelope";

	/** Request values are written in the method's namespace, as a .NET service reads them. */
	public boolean dotNet;

	private SoapObject bodyOut;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = (SoapObject) soapObject;
	}

	/** The first value of the reply's body: the method's result. */
	public Object getResponse()
	{
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public void write(OutputStream out) throws IOException
	{
		XmlSerializer writer = Xml.newSerializer();
		writer.setOutput(out, "UTF-8");
		writer.startDocument("UTF-8", null);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Body");
		writer.setPrefix("n0", bodyOut.getNamespace());
		writer.startTag(bodyOut.getNamespace(), bodyOut.getName());
		String namespace = dotNet ? bodyOut.getNamespace() : "";
		for (int i = 0; i < bodyOut.getPropertyCount(); i++)
		{
			PropertyInfo property = bodyOut.getPropertyInfo(i);
			writer.startTag(namespace, property.getName());
			if (property.getValue() != null) writer.text(property.getValue().toString());
			writer.endTag(namespace, property.getName());
		}
		writer.endTag(bodyOut.getNamespace(), bodyOut.getName());
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.endDocument();
	}

	/** Reads a reply; a SOAP fault is thrown as an IOException with its reason. */
	public void parse(InputStream in) throws IOException, XmlPullParserException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		while (!"Body".equals(parser.getName()))
		{
			skip(parser);
			parser.nextTag();
		}
		parser.nextTag();
		Object body = read(parser);
		if ("Fault".equals(parser.getName()))
		{
			// Thrown here from parse. ksoap2 itself keeps a fault in bodyIn as a SoapFault, which
			// getResponse throws.
			throw new IOException("SOAP fault: " + text(body));
		}
		bodyIn = body;
	}

	/** An element with text only gives that text; any other gives a SoapObject of its children. */
	private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				PropertyInfo property = new PropertyInfo();
				property.setName(parser.getName());
				property.setValue(read(parser));
				object.addProperty(property);
			}
			else if (parser.getEventType() == XmlPullParser.TEXT)
			{
				text.append(parser.getText());
			}
		}
		// Leaf text comes back as a plain String, where ksoap2 gives a SoapPrimitive.
		return object.getPropertyCount() > 0 || text.length() == 0 ? object : text.toString();
	}

	private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		for (int depth = 1; depth > 0; )
		{
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) depth++;
			if (event == XmlPullParser.END_TAG) depth--;
		}
	}

	private static String text(Object value)
	{
		if (!(value instanceof SoapObject)) return String.valueOf(value);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < ((SoapObject) value).getPropertyCount(); i++)
		{
			all.append(text(((SoapObject) value).getProperty(i))).append(' ');
		}
		return all.toString().trim();
	}
}
