package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the widget's data server (widgetdata.example and downloads.example), which can't be
 * had: serves /hid_data/<file> from a given folder on a loopback port. The app's URLs stay as they
 * are; the JVM's http.proxyHost and http.proxyPort point them here, so requests come in proxy form
 * (an absolute URI), matched on their path.
 */
public class DataServerStub {

	private final HttpServer server;

	public DataServerStub(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/hid_data/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring("/hid_data/".length()));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** points the JVM's HTTP proxy at this server */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		server.stop(0);
	}
}
