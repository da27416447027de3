/*
 * Replacement for the servers that the app reaches and that can't be had here; not part of the app.
 * It listens on port 80 of 127.0.0.1, and stubs/hosts points the app's host names at it:
 * - the site's XML endpoint: any path ending in appmaker.php (article lists, categories, tags, one
 *   article with its comments, new comments, subscriptions), with the articles of a data file;
 * - the pictures that the data file names, from the data file's folder;
 * - the app maker's registration server (appmaker.example/pro/reg): records the registration id and
 *   answers the app's settings from a settings file;
 * - the image proxy (images.weserv.nl): fetches the picture it is given and scales it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReplacementServer {

	/** Every request as "METHOD host uri", in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** The registration ids that the app sent. */
	public final List<String> registrations = new CopyOnWriteArrayList<>();
	/** When set, every request is answered with this page, as a hotspot does before its sign-in. */
	public volatile String portal;

	private final List<Map<String, String>> articles = new ArrayList<>();
	private final Map<String, List<String>> comments = new ConcurrentHashMap<>();
	private final Set<String> subscribers = ConcurrentHashMap.newKeySet();
	private final File folder;
	private final File settings;
	private HttpServer server;

	/** Reads the articles of data (a site element holding article elements); settings is read for each registration. */
	public ReplacementServer(File data, File settings) throws Exception {
		folder = data.getCanonicalFile().getParentFile();
		this.settings = settings;
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getElementsByTagName("article");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			Map<String, String> article = new HashMap<>();
			for (String attribute : new String[] {"id", "date", "author", "category", "tags", "pic"}) {
				article.put(attribute, e.getAttribute(attribute));
			}
			for (String child : new String[] {"title", "excerpt", "body"}) {
				article.put(child, e.getElementsByTagName(child).item(0).getTextContent().trim());
			}
			articles.add(article);
		}
		articles.sort((a, b) -> b.get("date").compareTo(a.get("date")));
	}

	public ReplacementServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + host + " " + exchange.getRequestURI());
		if (portal != null) {
			answer(exchange, 200, "text/html", portal.getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		if (host.equals("appmaker.example") && path.equals("/pro/reg")) {
			registrations.add(query.getOrDefault("id", ""));
			answer(exchange, 200, "text/xml; charset=UTF-8", Files.readAllBytes(settings.toPath()));
		} else if (host.equals("images.weserv.nl")) {
			proxy(exchange, query);
		} else if (path.endsWith("appmaker.php")) {
			String text = endpoint(host, path, query);
			if (text == null) {
				answer(exchange, 404, "text/plain", new byte[0]);
			} else {
				answer(exchange, 200, (text.startsWith("<") ? "text/xml" : "text/plain") + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
			}
		} else {
			File file = new File(folder, path).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)) {
				answer(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
			} else {
				answer(exchange, 404, "text/plain", new byte[0]);
			}
		}
	}

	private String endpoint(String host, String path, Map<String, String> query) {
		String list = "http://" + host + path + "?start=1&p=" + query.get("p");
		StringBuilder out = new StringBuilder();
		if (query.containsKey("publishcomment")) {
			String html = "<p><b>" + escape(query.get("autor")) + "</b><br/>" + escape(query.get("comment")) + "</p>";
			comments.computeIfAbsent(query.get("postid"), id -> new CopyOnWriteArrayList<>()).add(html);
			return "ok";
		} else if (query.containsKey("abo")) {
			String mail = query.get("mail");
			return subscribers.add(mail) ? "Die Adresse " + mail + " wurde angemeldet." : "Die Adresse " + mail + " ist bereits angemeldet.";
		} else if (query.containsKey("categories") || query.containsKey("tags")) {
			boolean categories = query.containsKey("categories");
			Map<String, Integer> counts = new TreeMap<>();
			for (Map<String, String> article : articles) {
				for (String name : categories ? new String[] {article.get("category")} : article.get("tags").split(",")) {
					counts.merge(name, 1, Integer::sum);
				}
			}
			String element = categories ? "cat" : "tag";
			out.append("<").append(element).append("s>");
			counts.forEach((name, count) -> out.append("<").append(element).append("><title>").append(escape(name + " (" + count + ")"))
					.append("</title>").append(categories ? "<dn>" + escape(name) + "</dn>" : "")
					.append("<link>").append(escape(list + "&" + element + "=" + URLEncoder.encode(name, StandardCharsets.UTF_8)))
					.append("</link></").append(element).append(">"));
			return out.append("</").append(element).append("s>").toString();
		} else if (query.containsKey("artikel")) {
			for (Map<String, String> article : articles) {
				if (article.get("id").equals(query.get("pid"))) {
					List<String> kept = comments.getOrDefault(article.get("id"), Collections.emptyList());
					return out.append("<artikel><con><title>").append(escape(article.get("title"))).append("</title><author>")
							.append(escape(article.get("author"))).append("</author><date>").append(escape(article.get("date")))
							.append("</date><url>").append(escape("http://" + host + "/?p=" + article.get("id"))).append("</url></con><post><![CDATA[")
							.append(article.get("body")).append("]]></post><comments><![CDATA[")
							.append(kept.isEmpty() ? "<p>Noch keine Kommentare.</p>" : String.join("", kept)).append("]]></comments></artikel>").toString();
				}
			}
			return null;
		} else if (query.containsKey("start")) {
			List<Map<String, String>> found = new ArrayList<>();
			String search = query.getOrDefault("search", "").toLowerCase();
			for (Map<String, String> article : articles) {
				if ((!query.containsKey("cat") || article.get("category").equals(query.get("cat")))
						&& (!query.containsKey("tag") || List.of(article.get("tags").split(",")).contains(query.get("tag")))
						&& (article.get("title") + " " + article.get("excerpt") + " " + article.get("body")).toLowerCase().contains(search)) {
					found.add(article);
				}
			}
			if (query.containsKey("num")) {
				int num = Integer.parseInt(query.get("num"));
				int page = Integer.parseInt(query.getOrDefault("page", "1"));
				found = found.subList(Math.min(found.size(), (page - 1) * num), Math.min(found.size(), page * num));
			}
			out.append("<items>");
			for (Map<String, String> article : found) {
				out.append("<item><id>").append(article.get("id")).append("</id><title>").append(escape(article.get("title")))
						.append("</title><description>").append(escape(article.get("excerpt"))).append("</description><creator>")
						.append(escape(article.get("author"))).append("</creator><pubDate>").append(escape(article.get("date")))
						.append("</pubDate><pic>").append(escape(article.get("pic"))).append("</pic></item>");
			}
			return out.append("</items>").toString();
		}
		return null;
	}

	private void proxy(HttpExchange exchange, Map<String, String> query) throws IOException {
		BufferedImage picture = ImageIO.read(new URL("http://" + query.get("url")));
		if (picture == null) {
			answer(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		// Here w and h are both required and the picture is stretched to exactly that size, while
		// images.weserv.nl accepts either or neither and by default keeps the aspect ratio.
		int width = Integer.parseInt(query.get("w"));
		int height = Integer.parseInt(query.get("h"));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.drawImage(picture, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", png);
		answer(exchange, 200, "image/png", png.toByteArray());
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
