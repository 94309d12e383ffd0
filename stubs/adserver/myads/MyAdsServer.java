// Stand-in for the app's own house-ad server, which MyAdsBanner asks for its ads: the ad service is
// not rebuilt. It listens on this machine only, at the port of the system property myads.server,
// answers GET /site/my-ads?package_name=...&type=... from a data file of ads by package and type,
// and serves the ads' icons from icons/ beside it.
package myads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class MyAdsServer {
	public static final File DIR = new File("stubs/adserver/myads");
	public static final File DATA = new File(DIR, "ads.json");

	public static HttpServer start(final File data) throws IOException {
		final String base = System.getProperty("myads.server");
		HttpServer server = HttpServer.create(
				new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
		server.createContext("/site/my-ads", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<String, String>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : (raw == null ? "" : raw).split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
				}
				try {
					JSONObject ads = new JSONObject(new String(Files.readAllBytes(data.toPath()),
							StandardCharsets.UTF_8));
					JSONObject byType = ads.optJSONObject(query.get("package_name"));
					JSONObject ad = byType == null ? null : byType.optJSONObject(query.get("type"));
					if (ad == null) {
						ad = new JSONObject().put("status", "false");
					} else {
						ad.put("status", "true");
						ad.put("path_icon", resolve(base, ad.getString("path_icon")));
						ad.put("path_icon_download", resolve(base, ad.getString("path_icon_download")));
					}
					send(exchange, 200, "application/json", ad.toString().getBytes(StandardCharsets.UTF_8));
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
		server.createContext("/icons/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File icon = new File(new File(DIR, "icons"),
						new File(exchange.getRequestURI().getPath()).getName());
				if (icon.isFile())
					send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
				else
					send(exchange, 404, "text/plain", new byte[0]);
			}
		});
		server.start();
		return server;
	}

	// The data names icons by their path on this server; the app is given whole URLs.
	private static String resolve(String base, String paths) {
		StringBuilder urls = new StringBuilder();
		for (String path : paths.split(",,,"))
			urls.append(urls.length() == 0 ? "" : ",,,").append(base).append('/').append(path);
		return urls.toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
