/*
 * Stand-in for the control centre's SOAP web service, which cannot be had here. A small HTTP
 * server on this machine that does the real work from its data file (control-centre.xml beside
 * it): it checks credentials and hands out session tokens, answers the smart-room list and the
 * cube state from its house, applies client commands to that house, and serves the global
 * parameter file and the impressum page.
 *
 * Start: java stubs/ControlCentreStub.java [port] [data file]   (default 18089, stubs/control-centre.xml)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ControlCentreStub {

	public static final int DEFAULT_PORT = 18089;
	private static final String[] WEEK = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday", "Sunday" };
	private static final String NS = "urn:control-centre";

	private static ControlCentreStub running;

	private final HttpServer server;
	private final Set<String> tokens = new HashSet<String>();
	private String requestToken;
	private Element data;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String dataFile = args.length > 1 ? args[1] : "stubs/control-centre.xml";
		start(port, dataFile);
		System.out.println("Control centre stand-in on http://localhost:" + port + "/");
	}

	/**
	 * Starts the stand-in once in this process; a later call reloads its data file, so the house
	 * is as the file gives it again.
	 */
	public static synchronized void start(int port, String dataFile) throws Exception {
		if (running == null) {
			running = new ControlCentreStub(port);
		}
		running.load(dataFile);
	}

	private ControlCentreStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/soap", exchange -> handle(exchange, this::soap));
		server.createContext("/globalParameters.xml", exchange -> handle(exchange, body -> globalParameters()));
		server.createContext("/impressum.html", exchange -> handle(exchange, body -> impressum()));
		server.start();
	}

	private synchronized void load(String dataFile) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile))
				.getDocumentElement();
		tokens.clear();
	}

	private interface Handler {
		Reply answer(String body) throws Exception;
	}

	private static class Reply {
		final int status;
		final String type, text;

		Reply(int status, String type, String text) {
			this.status = status;
			this.type = type;
			this.text = text;
		}
	}

	private void handle(HttpExchange exchange, Handler handler) throws IOException {
		Reply reply;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				requestToken = exchange.getRequestHeaders().getFirst("SessionToken");
				reply = handler.answer(body);
			}
		} catch (Exception e) {
			reply = fault("ServerException", "Bad request: " + e.getMessage());
		}
		byte[] bytes = reply.text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
		exchange.sendResponseHeaders(reply.status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}

	// ---------------------------------------------------------------- SOAP

	private Reply soap(String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		Element soapBody = first(request.getDocumentElement(), "Body");
		Element operation = soapBody == null ? null : firstChild(soapBody);
		String name = operation == null ? "" : operation.getLocalName();
		if (name.equals("login")) {
			return login(text(operation, "username"), text(operation, "password"));
		}
		if (!tokens.contains(requestToken)) {
			return fault("AuthenticationException", "Subject is not authenticated");
		}
		switch (name) {
		case "getSmartRooms":
			return result(name, smartRooms());
		case "getCubeState":
			return result(name, cube());
		case "sendClientCommands":
			return clientCommands(operation);
		default:
			return fault("ServerException", "Unknown operation " + name);
		}
	}

	private Reply login(String username, String password) {
		for (Element user : children(data, "user")) {
			if (user.getAttribute("name").equals(username)) {
				if (!user.getAttribute("password").equals(password)) {
					return fault("LoginException", "Authentication Failed for user " + username);
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				return result("login", token);
			}
		}
		return fault("LoginException", "Unknown user " + username);
	}

	private String smartRooms() {
		StringBuilder json = new StringBuilder("[");
		for (Element room : children(house(), "room")) {
			json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(room.getAttribute("id"))
					.append(",\"isSR\":").append("true".equals(room.getAttribute("smart"))).append('}');
		}
		return URLEncoder.encode(json.append(']').toString(), StandardCharsets.UTF_8);
	}

	private String cube() {
		StringBuilder xml = new StringBuilder();
		xml.append(element("id", house().getAttribute("id")));
		xml.append(element("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date())));
		xml.append(element("outdated", "false")).append("<rooms>");
		for (Element room : children(house(), "room")) {
			xml.append("<Room>").append(element("id", room.getAttribute("id")))
					.append(element("name", escape(room.getAttribute("name"))))
					.append(element("comfortTemperature", room.getAttribute("comfort")))
					.append(element("ecoTemperature", room.getAttribute("eco")))
					.append(element("setPointTemperature", room.getAttribute("setPoint")))
					.append(element("controlMode", room.getAttribute("mode")))
					.append(element("temperatureControllable", String.valueOf(hasThermostat(room))))
					.append("<devices>");
			for (Element device : children(room, "device")) {
				xml.append("<Device>").append(element("serialNumber", device.getAttribute("serial")))
						.append(element("name", escape(device.getAttribute("name"))))
						.append(element("deviceType", device.getAttribute("type")))
						.append(element("batteryLow", String.valueOf("true".equals(device.getAttribute("batteryLow")))))
						.append(element("radioState", "true".equals(device.getAttribute("radioError")) ? "Error" : "Ok"));
				if (device.getAttribute("type").equals("ShutterContact")) {
					xml.append(element("windowOpen", String.valueOf("true".equals(device.getAttribute("windowOpen")))));
				}
				xml.append("</Device>");
			}
			xml.append("</devices>");
			for (String day : WEEK) {
				xml.append("<DayTemperatureProfile>").append(element("dayOfWeek", day));
				for (String point : profile(room, day)) {
					String[] stopAndTemperature = point.split("=");
					xml.append("<TemperatureProfileSwitchPoint>")
							.append(element("stop", "1970-01-01T" + stopAndTemperature[0] + ":00+01:00"))
							.append(element("temperature", stopAndTemperature[1]))
							.append("</TemperatureProfileSwitchPoint>");
				}
				xml.append("</DayTemperatureProfile>");
			}
			xml.append("</Room>");
		}
		return xml.append("</rooms>").toString();
	}

	private static String[] profile(Element room, String day) {
		for (Element profile : children(room, "profile")) {
			if ((" " + profile.getAttribute("days") + " ").contains(" " + day + " ")) {
				return profile.getTextContent().trim().split("\\s+");
			}
		}
		return new String[0];
	}

	/**
	 * Checks every room command first and applies them only when all can be carried out.
	 */
	private Reply clientCommands(Element operation) {
		List<Element> commands = new ArrayList<Element>();
		for (Element command = firstChild(operation); command != null; command = nextSibling(command)) {
			Element room = room(text(command, "roomId"));
			if (room == null) {
				return fault("CommandException", "No Room with given id " + text(command, "roomId"));
			}
			if (!hasThermostat(room)) {
				return fault("CommandException", "Room does not have any thermostat: " + room.getAttribute("id"));
			}
			Float.parseFloat(text(command, "temperature"));
			commands.add(command);
		}
		for (Element command : commands) {
			Element room = room(text(command, "roomId"));
			room.setAttribute("mode", command.getLocalName().equals("setRoomAutoMode") ? "Auto" : "Permanently");
			room.setAttribute("setPoint", String.valueOf(Float.parseFloat(text(command, "temperature"))));
		}
		return result("sendClientCommands", "OK");
	}

	private Element room(String id) {
		for (Element room : children(house(), "room")) {
			if (room.getAttribute("id").equals(id)) {
				return room;
			}
		}
		return null;
	}

	private static boolean hasThermostat(Element room) {
		for (Element device : children(room, "device")) {
			if (!device.getAttribute("type").equals("ShutterContact")) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- files

	private Reply globalParameters() {
		Element parameters = children(data, "globalParameters").get(0);
		return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><globalParameters>"
				+ element("getCubeStateInterval", parameters.getAttribute("getCubeStateInterval"))
				+ element("sendLocalChangesInterval", parameters.getAttribute("sendLocalChangesInterval"))
				+ "</globalParameters>");
	}

	private Reply impressum() {
		return new Reply(200, "text/html", "<html><head><title>Impressum</title></head><body><h1>Impressum</h1><p>"
				+ escape(children(data, "impressum").get(0).getTextContent().trim()) + "</p></body></html>");
	}

	// ---------------------------------------------------------------- XML helpers

	private static Reply result(String operation, String content) {
		return new Reply(200, "application/soap+xml", envelope("<ns2:" + operation + "Response xmlns:ns2=\"" + NS
				+ "\"><return>" + content + "</return></ns2:" + operation + "Response>"));
	}

	private static Reply fault(String type, String message) {
		return new Reply(500, "application/soap+xml", envelope("<S:Fault><S:Code><S:Value>S:Receiver</S:Value></S:Code>"
				+ "<S:Reason><S:Text xml:lang=\"en\">" + escape(message) + "</S:Text></S:Reason><S:Detail>"
				+ "<ns2:ServiceException xmlns:ns2=\"" + NS + "\">" + element("exceptionType", type)
				+ element("exceptionMessage", escape(message)) + "</ns2:ServiceException></S:Detail></S:Fault>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<S:Body>" + body + "</S:Body></S:Envelope>";
	}

	private static String element(String name, String content) {
		return "<" + name + ">" + content + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Element house() {
		return children(data, "house").get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Element child = firstChild(parent); child != null; child = nextSibling(child)) {
			if (name.equals(child.getNodeName())) {
				found.add(child);
			}
		}
		return found;
	}

	private static Element first(Element parent, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		return (Element) nodes.item(0);
	}

	private static String text(Element parent, String localName) {
		Element element = first(parent, localName);
		return element == null ? "" : element.getTextContent().trim();
	}

	private static Element firstChild(Element parent) {
		Node child = parent.getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}

	private static Element nextSibling(Element element) {
		Node next = element.getNextSibling();
		while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
			next = next.getNextSibling();
		}
		return (Element) next;
	}
}
