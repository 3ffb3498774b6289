/* Stand-in for RegistryServlet's geocoding web service: the coordinates of the hosts of a settings file, on this machine. */
package eu.bratavex.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the geocoding web service that RegistryServlet asks for the coordinates of a
 * repository's host (datasciencetoolkit.org's ip2coordinates, out of reach here). Answers
 * GET &lt;base&gt;/ip2coordinates/&lt;host&gt; on 127.0.0.1 from a host table (host = latitude,longitude)
 * in the same JSON form: {"host": {"latitude": 1.0, "longitude": 2.0}}, or {"host": null} for a
 * host the table does not know.
 */
public class GeocodingService {

	private static final Log log = LogFactory.getLog(GeocodingService.class);

	private static final String PATH = "/ip2coordinates/";

	private int port;

	private Properties hosts;

	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::answer);
		server.start();
		log.info("geocoding stand-in at http://127.0.0.1:" + port + PATH);
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	private void answer(final HttpExchange exchange) throws IOException {
		final String host = exchange.getRequestURI().getPath().substring(PATH.length());
		final String coordinates = hosts.getProperty(host);
		String json = "{\"" + host + "\": null}";
		if (coordinates != null) {
			final String[] latLng = coordinates.split(",");
			json = "{\"" + host + "\": {\"latitude\": " + latLng[0].trim() + ", \"longitude\": " + latLng[1].trim() + "}}";
		}
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@Required
	public void setPort(final int port) {
		this.port = port;
	}

	/**
	 * @param hosts
	 *            host name = latitude,longitude
	 */
	@Required
	public void setHosts(final Properties hosts) {
		this.hosts = hosts;
	}
}
