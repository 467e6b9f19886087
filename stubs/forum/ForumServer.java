/*
 * Stand-in for the forum's web server, which can't be had here: it serves thread pages in the markup
 * that MainActivity reads, and their images, from a folder of threads.
 * Usage: java stubs/forum/ForumServer.java <port, 0 for a free one> <threads folder> [posts per page, 30]
 * Each sub-folder is a thread named by its id, its title in title.txt; every other file, in name order,
 * is a post: a .txt file a text post, any other file an image post.
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumServer {
	static final Pattern PAGE = Pattern.compile("/p/([^/]+)"), IMAGE = Pattern.compile("/imgsa/([^/]+)/([^/]+)");
	static final Pattern PN = Pattern.compile("(?:^|&)pn=([^&]*)");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 30);
		System.out.println("Forum stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/p/<id>");
	}

	public static HttpServer start(int port, File root, int perPage) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange, root, perPage);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void serve(HttpExchange exchange, File root, int perPage) throws IOException {
		String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
		Matcher page = PAGE.matcher(path), image = IMAGE.matcher(path);
		String id = page.matches() ? page.group(1) : image.matches() ? image.group(1) : null;
		List<String> posts = id == null ? null : posts(root, id);
		File dir = new File(root, String.valueOf(id));
		if (posts != null && page.matches()) {
			Matcher pn = PN.matcher(query == null ? "" : query);
			int n = !pn.find() ? 1 : pn.group(1).matches("\\d{1,9}") ? Integer.parseInt(pn.group(1)) : 0;
			int pages = Math.max(1, (posts.size() + perPage - 1) / perPage);
			if (n >= 1 && n <= pages) {
				File title = new File(dir, "title.txt");
				StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n<h3>")
						.append(title.isFile() ? escape(read(title)) : "").append("</h3>\n<p>回复贴：<span class=\"red\">")
						.append(posts.size()).append("</span>，共<span class=\"red\">").append(pages).append("</span>页</p>\n");
				for (String post : posts.subList((n - 1) * perPage, Math.min(posts.size(), n * perPage))) {
					html.append("<div class=\"d_post_content j_d_post_content \">").append(post.endsWith(".txt")
							? escape(read(new File(dir, post)))
							: "<img class=\"BDE_Image\" src=\"/imgsa/" + id + "/" + post + "\">").append("</div>\n");
				}
				send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
		} else if (posts != null && posts.contains(image.group(2))) {
			String type = URLConnection.guessContentTypeFromName(image.group(2));
			send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(new File(dir, image.group(2)).toPath()));
			return;
		}
		send(exchange, 404, "text/plain", "not found".getBytes());
	}

	/** The thread's posts in name order, or null when no thread has that id. */
	static List<String> posts(File root, String id) {
		File dir = new File(root, id);
		if (!Arrays.asList(root.list()).contains(id) || !dir.isDirectory()) {
			return null;
		}
		List<String> posts = new ArrayList<>(Arrays.asList(dir.list()));
		posts.remove("title.txt");
		posts.sort(null);
		return posts;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
