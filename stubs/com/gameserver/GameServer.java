package com.gameserver;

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

/*
 * Stand-in for the game's puzzle server, for local runs and tests (plain JVM, not part of the
 * app). A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that answers
 *   GET /Puzzles/back/getAllPuzzles.php?...     the categories: stubs/gameserver/categories.xml
 *   GET /Puzzles/getAllCategories.php?id=<id>   a category's puzzles: stubs/gameserver/category_<id>.xml
 *   GET /pictures/<file>                        the pictures: stubs/gameserver/pictures/<file>
 * and 404 to anything else. "{base}" in the XML files is replaced by the server's own base URL,
 * so the picture URLs point at it on any port. The data folder is read relative to the working
 * directory (the project root). No uploads, no caching, no other queries.
 */
public class GameServer {

	static final File DATA = new File("stubs/gameserver");

	private HttpServer server;

	private GameServer(HttpServer server) {
		this.server = server;
	}

	// port 0 takes any free port
	public static GameServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		final GameServer gameServer = new GameServer(server);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				gameServer.answer(exchange);
			}
		});
		server.start();
		return gameServer;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		File file = null;

		if (path.equals("/Puzzles/back/getAllPuzzles.php")) {
			file = new File(DATA, "categories.xml");
		} else if (path.equals("/Puzzles/getAllCategories.php") && query != null) {
			for (String param : query.split("&")) {
				if (param.matches("id=\\w+"))
					file = new File(DATA, "category_" + param.substring(3) + ".xml");
			}
		} else if (path.matches("/pictures/[\\w.-]+")) {
			file = new File(DATA, path.substring(1));
		}

		byte[] body;
		if (file == null || !file.isFile()) {
			body = "Not found".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(404, body.length);
		} else if (file.getName().endsWith(".xml")) {
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			body = xml.replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
		} else {
			body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, body.length);
		}
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
