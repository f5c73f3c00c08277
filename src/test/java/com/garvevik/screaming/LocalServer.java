package com.garvevik.screaming;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP server on loopback for the tests: each path answers with a status, a content type and
 * a body, sent in chunks a pause apart when asked.
 */
final class LocalServer implements AutoCloseable {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	String serve(String path, int status, String contentType, byte[] body, long chunkPauseMillis) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int offset = 0; offset < body.length; offset += 1024) {
					out.write(body, offset, Math.min(1024, body.length - offset));
					out.flush();
					if (chunkPauseMillis > 0) {
						Thread.sleep(chunkPauseMillis);
					}
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		return url(path);
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}
}
