// Stand-in for the servers this app talks to (its settings and more-apps server, and the ad
// network): one small HTTP server on this machine that serves the data files of stubs/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Answers GET and POST on any path with the data file at that path; a path without a file gets
 * 404. Text files have "{{BASE}}" replaced by the server's own address, so data can link to other
 * data. Any request that reaches it as a proxy (http.proxyHost/http.proxyPort) gets the settings
 * file (settings.json): that is how the splash's settings request reaches it.
 */
public class StubServer implements HttpHandler {

	/** The port the app's more_apps_url setting names. */
	public static final int PORT = 8765;

	private final HttpServer server;
	private final File root;
	private final String base;
	private final List<String> served = Collections.synchronizedList(new ArrayList<String>());

	public StubServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	/** The data folder named by the stub.data system property (stubs/data). */
	public static File defaultRoot() {
		return new File(System.getProperty("stub.data", "stubs/data"));
	}

	/** http://localhost:PORT */
	public String getBaseUrl() {
		return base;
	}

	/** The data files served so far, as "METHOD path?query body", oldest first. */
	public List<String> getServed() {
		synchronized (served) {
			return new ArrayList<String>(served);
		}
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		boolean proxied = exchange.getRequestURI().getHost() != null;
		File file = proxied ? new File(root, "settings.json") : path.contains("..") ? root : new File(root, path);
		if (!proxied && file.isFile()) {
			String query = exchange.getRequestURI().getRawQuery();
			served.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
		}
		byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
		if (!file.getName().matches(".*\\.(png|mp4)")) {
			data = new String(data, StandardCharsets.UTF_8).replace("{{BASE}}", base).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(file.isFile() ? 200 : 404, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
