// Replacement for the Gmail server, on 127.0.0.1: messages.send keeps the decoded RFC 822 message
// under a new id and answers it; messages.get answers a kept message or 404.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GmailServer {
	/** The kept messages, by id, in the order they came. */
	public final Map<String, byte[]> messages = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	private final HttpServer server;

	public GmailServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gmail/v1/users/", this::handle);
		server.start();
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// /gmail/v1/users/{userId}/messages/{send or id}
		String[] path = exchange.getRequestURI().getPath().split("/");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		JsonObject answer = new JsonObject();
		int status = 404;
		// Any Bearer token is accepted here; the Gmail API answers 401 for a token it cannot
		// verify.
		if (auth == null || !auth.startsWith("Bearer ")) {
			status = 401;
		} else if (path.length == 7 && path[5].equals("messages")) {
			String method = exchange.getRequestMethod();
			if (method.equals("POST") && path[6].equals("send")) {
				try {
					InputStream in = exchange.getRequestBody();
					if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
						in = new GZIPInputStream(in);
					}
					String raw = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
							.getAsJsonObject().get("raw").getAsString();
					byte[] message = Base64.getUrlDecoder().decode(raw);
					synchronized (messages) {
						String id = Integer.toString(messages.size() + 1);
						messages.put(id, message);
						answer.addProperty("id", id);
					}
					status = 200;
				} catch (RuntimeException e) {
					status = 400;
				}
			} else if (method.equals("GET") && messages.containsKey(path[6])) {
				answer.addProperty("id", path[6]);
				answer.addProperty("raw", Base64.getUrlEncoder().encodeToString(messages.get(path[6])));
				status = 200;
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
