/*
 * Stand-in for the update-check and terms web services: a small HTTP server on loopback that answers
 * a GET with the file at the request path below its folder (stubs/files). A "lang" query parameter
 * asks for that language's copy, "<path>_<lang>". A missing file answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FileServer implements HttpHandler {
	/** Where the update check (through a system property) and the terms strings point. */
	public static final int UPDATE_PORT = 18080;
	public static final int TERMS_PORT = 18081;

	private final File root;
	private final HttpServer server;

	public FileServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	public FileServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String parameter : query.split("&")) {
				if (parameter.startsWith("lang=")) {
					name += "_" + parameter.substring(5);
				}
			}
		}
		File file = new File(root, name);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
