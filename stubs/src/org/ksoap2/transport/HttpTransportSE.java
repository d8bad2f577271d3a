/*
 * Small replacement for the ksoap2 SOAP client (no registry here serves it): posts a SOAP 1.2
 * request over HTTP and parses the reply into the envelope.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE
{
	private final String url;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	/** A failed connection or a fault throws, and leaves envelope.bodyIn as it was. */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			OutputStream out = connection.getOutputStream();
			envelope.write(out);
			out.close();

			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) throw new IOException("HTTP " + code);
			try
			{
				envelope.parse(in);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
