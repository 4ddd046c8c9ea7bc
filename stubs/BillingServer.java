// Stands in for the operator's billing server's rate lookup:
// GET /api/checkRate.jsp?username=U&country=C answers {"call":[{"name":..,"rate":..}],"mtu":[..],"sms":[..]}
// from a rates file of country|section|name|rate lines; a country the file lacks gets empty lists.
// Run alone: java stubs/BillingServer.java [port [ratesFile]] (port defaults to billingUrl's in the app's
// signalling.properties, ratesFile to stubs/rates.txt); tests use new BillingServer(port, ratesFile).start()/stop().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class BillingServer {
	private final HttpServer server;
	private final Path ratesFile;

	public BillingServer(int port, String ratesFile) throws IOException {
		this.ratesFile = Paths.get(ratesFile);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/checkRate.jsp", this::checkRate);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void checkRate(HttpExchange exchange) throws IOException {
		String country = param(exchange.getRequestURI().getRawQuery(), "country");
		Map<String, StringBuilder> sections = new LinkedHashMap<>();
		sections.put("call", new StringBuilder());
		sections.put("mtu", new StringBuilder());
		sections.put("sms", new StringBuilder());
		for (String line : Files.readAllLines(ratesFile, StandardCharsets.UTF_8)) {
			String[] field = line.split("\\|");
			if (field.length == 4 && field[0].equalsIgnoreCase(country) && sections.containsKey(field[1])) {
				StringBuilder rows = sections.get(field[1]);
				rows.append(rows.length() == 0 ? "" : ",").append("{\"name\":").append(quote(field[2]))
						.append(",\"rate\":").append(quote(field[3])).append('}');
			}
		}
		StringBuilder json = new StringBuilder();
		for (Map.Entry<String, StringBuilder> section : sections.entrySet()) {
			json.append(json.length() == 0 ? "{" : ",").append(quote(section.getKey())).append(":[").append(section.getValue()).append(']');
		}
		byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String param(String query, String name) {
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue[0].equals(name) && nameValue.length == 2) {
				return URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		} else {
			Properties settings = new Properties();
			try (Reader in = Files.newBufferedReader(Paths.get("src/main/resources/com/elvalio/itelmobiledialer/config/signalling.properties"))) {
				settings.load(in);
			}
			port = URI.create(settings.getProperty("billingUrl")).getPort();
		}
		new BillingServer(port, args.length > 1 ? args[1] : "stubs/rates.txt").start();
		System.out.println("billing stand-in on 127.0.0.1:" + port);
	}
}
