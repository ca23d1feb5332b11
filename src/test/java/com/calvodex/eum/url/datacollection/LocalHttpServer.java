package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.util.XMLParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The web server the URL, REST API and sequence monitors are tried against (JDK HttpServer on
 * 127.0.0.1), and the monitor configuration as the agent holds it after parsing the server's XML.
 */
public class LocalHttpServer implements AutoCloseable {

	private final HttpServer server;

	public LocalHttpServer() throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue length to
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// A cached pool lets a /slow request sleep without holding up other requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// The body is read in full before any reply, even on paths that ignore it; /echo sends it
		// back.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		switch (path) {
		case "/page":
			reply(ex, 200, "text/html", "<html><body>Hello monitor</body></html>");
			break;
		case "/echo":
			// /echo reports the method, Content-Type and body; a form post, for example, gives
			// "POST application/x-www-form-urlencoded; charset=UTF-8 name=sample&pwd=a+b".
			reply(ex, 200, "text/plain", ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + body);
			break;
		case "/redirect":
			// The Location is relative, so the client resolves it against this server to reach
			// /page.
			ex.getResponseHeaders().add("Location", "/page");
			reply(ex, 302, "text/plain", "");
			break;
		case "/slow":
			try {
				// Three seconds outlasts the read timeout that the timeout test sets, which
				// expects code 613.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			reply(ex, 200, "text/plain", "late");
			break;
		case "/secure":
			// Only an exact Basic header with the expected credentials passes; anything else gets
			// a 401 with a WWW-Authenticate challenge, so a client holding credentials can answer
			// it.
			if (!("Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret".getBytes())).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"agent\"");
				reply(ex, 401, "text/plain", "login");
				break;
			}
			reply(ex, 200, "text/plain", "welcome");
			break;
		case "/api/status":
			reply(ex, 200, "application/json", "{\"status\":\"UP\",\"count\":3}");
			break;
		case "/api/login":
			reply(ex, 200, "application/json", "{\"token\":\"abc123\",\"user\":{\"id\":7}}");
			break;
		case "/api/orders":
			// The user id is found by stripping "user=" from the query, so user=7 gives 7; both
			// the bearer token and id 7 from the /api/login reply are needed for a 200.
			boolean authorized = "Bearer abc123".equals(ex.getRequestHeaders().getFirst("Authorization"))
					&& "7".equals(ex.getRequestURI().getQuery().replace("user=", ""));
			reply(ex, authorized ? 200 : 401, "application/json", authorized ? "{\"orders\":[]}" : "{\"error\":\"denied\"}");
			break;
		default:
			reply(ex, 404, "text/plain", "not here");
		}
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		// For an empty body the length is passed as -1, which tells HttpServer that no body
		// follows; a value of 0 would mean a chunked body of unknown length.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The configuration of the first monitor of a checkforupdate reply, merged as AgentExecutor runs it. */
	@SuppressWarnings("unchecked")
	public static Hashtable agentConfig(String monitorsXml) {
		// Only the first parsed monitor is used, and its map supplies both the configuration and
		// the properties Hashtables.
		HashMap entry = (HashMap) XMLParser.parse(monitorsXml).get(0);
		Hashtable config = new Hashtable((Hashtable) entry.get("configuration"));
		if (config.containsKey("sequence")) {
			// Sequence steps are also copied under childAPIDetails.
			config.put("childAPIDetails", config.get("sequence"));
		}
		// The properties are put last, so on a shared key they replace the configuration values.
		config.putAll((Hashtable) entry.get("properties"));
		return config;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
