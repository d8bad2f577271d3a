/*
 * Stand-in for the app's SOAP web service (the real server can't be had here). It serves the four
 * operations the app calls, over SOAP 1.2 on this machine, keeping its data in memory, loaded at
 * start from data.txt beside it. Every reply is computed from that data and the request.
 *
 * Run: java stubs/webservice/AntiSpamWebService.java stubs/webservice/data.txt [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AntiSpamWebService
{
	static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
	static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	static final List<String[]> countries = new ArrayList<>();
	static final List<String[]> categories = new ArrayList<>();
	/** UID, Country_UID, OrganizationCategory_ID, PhoneNumber, UpdateDate. */
	static final List<String[]> numbers = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		DATE.setLenient(false);
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8))
		{
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] fields = line.split("\\|", -1);
			String[] row = java.util.Arrays.copyOfRange(fields, 1, fields.length);
			switch (fields[0])
			{
				case "country": countries.add(row); break;
				case "category": categories.add(row); break;
				case "number": numbers.add(row); break;
				default: throw new IllegalArgumentException("Unknown row: " + line);
			}
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18085;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AntiSpamWebService::handle);
		server.start();
		System.out.println("Stub web service on http://127.0.0.1:" + port + "/");
	}

	static synchronized void handle(HttpExchange exchange)
	{
		int code = 200;
		String reply;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
			Element method = firstChild((Element) envelope.getElementsByTagNameNS(ENV, "Body").item(0));
			Map<String, String> params = new HashMap<>();
			for (Element param = firstChild(method); param != null; param = next(param))
			{
				params.put(param.getLocalName(), param.getTextContent());
			}
			reply = answer(method.getNamespaceURI(), method.getLocalName(), params);
		}
		catch (Exception e)
		{
			code = 500;
			reply = "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
					+ escape(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
				+ reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = exchange.getResponseBody())
		{
			exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			exchange.sendResponseHeaders(code, body.length);
			out.write(body);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static String answer(String namespace, String method, Map<String, String> params) throws Exception
	{
		StringBuilder result = new StringBuilder();
		switch (method)
		{
			case "GetDict_Country":
				for (String[] row : countries) result.append(row("Dict_Country", new String[] { "UID", "Name" }, row));
				break;
			case "GetDict_OrganizationCategory":
				for (String[] row : categories) result.append(row("Dict_OrganizationCategory", new String[] { "ID", "Name" }, row));
				break;
			case "GetAntiSpam_PhoneNumber":
				// Numbers of the given country (of every country when none is given) changed after the given date.
				String country = param(params, "Country_UID");
				Date after = DATE.parse(param(params, "UpdateDate"));
				for (String[] row : numbers)
				{
					if ((country.isEmpty() || country.equals(row[1])) && DATE.parse(row[4]).after(after))
					{
						result.append(row("AntiSpam_PhoneNumber", new String[] { "UID", "Country_UID", "OrganizationCategory_ID", "PhoneNumber", "UpdateDate" }, row));
					}
				}
				break;
			case "SetAntiSpam_PhoneNumber":
				String category = param(params, "OrganizationCategory_ID");
				if (categories.stream().noneMatch(row -> row[0].equals(category))) throw new IllegalArgumentException("Unknown OrganizationCategory_ID: " + category);
				String[] added = { UUID.randomUUID().toString(), param(params, "Country_UID"), category, param(params, "PhoneNumber"), DATE.format(new Date()) };
				numbers.add(added);
				result.append(element("UID", added[0])).append(element("UpdateDate", added[4]));
				break;
			default:
				throw new IllegalArgumentException("Unknown operation: " + method);
		}
		return "<" + method + "Response xmlns=\"" + escape(namespace) + "\">" + element(method + "Result", result.toString()) + "</" + method + "Response>";
	}

	static String param(Map<String, String> params, String name)
	{
		String value = params.get(name);
		if (value == null) throw new IllegalArgumentException("Missing parameter: " + name);
		return value.trim();
	}

	static String row(String name, String[] fields, String[] values)
	{
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < fields.length; i++) row.append(element(fields[i], escape(values[i])));
		return element(name, row.toString());
	}

	static String element(String name, String content)
	{
		return "<" + name + ">" + content + "</" + name + ">";
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Element firstChild(Element parent)
	{
		return elementFrom(parent.getFirstChild());
	}

	static Element next(Element element)
	{
		return elementFrom(element.getNextSibling());
	}

	/** The first element among this node and its following siblings, or null. */
	static Element elementFrom(Node node)
	{
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) node = node.getNextSibling();
		return (Element) node;
	}
}
