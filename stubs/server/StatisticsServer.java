/*
 * Stand-in for the statistics download server, which can't be had here. It serves the files of one
 * folder at /connect/<file ID> over HTTP on 127.0.0.1, on the JDK's own HTTP server, and answers 404
 * for a file it doesn't have. Download's address stays as written: the JVM's standard
 * http.proxyHost/http.proxyPort settings point it here, and the server serves by the URL's path.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StatisticsServer
{
	private final HttpServer m_server;

	/** Binds the port and points the JVM's HTTP proxy at it; requests wait until start(). */
	public StatisticsServer(File folder) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/connect/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (file.isFile())
			{
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream body = exchange.getResponseBody())
				{
					Files.copy(file.toPath(), body);
				}
			}
			else
				exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(m_server.getAddress().getPort()));
	}

	public void start()
	{
		m_server.start();
	}

	public void stop()
	{
		m_server.stop(0);
	}
}
