/*
 * A replacement for the app's outside servers, for the tests and the start command. One in-process
 * server on 127.0.0.1, http on port 80 and https on port 443 (stubs/keystore.p12), answers for every
 * name of stubs/hosts by the request's Host header. Each answer is built from the readable files
 * under stubs/data when it is asked for (a built wiki file is kept once made); anything else is 404.
 *
 *   config.example             /location, /catalog (catalog.txt as purchasetable_download INSERTs, '#' apart)
 *   files.example              /<size>_<lang>.wiki (SQLite wiki built from wiki/<lang>/), /load_php_css1.css
 *   mirror.example             the same under /store/ (the fallback server)
 *   ssl.news-provider.example  /news.php?country=<code> (news/newspapers.txt as newspaper INSERTs, '#' apart, "#444" end)
 *   paper-N.example            news/paper-N.example.txt: front page /, articles /1.html /2.html, mobile under /m/
 *   <lang>.wikipedia.org       /w/api.php (the article's wikitext as the MediaWiki API's XML), /wiki/<Title>
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
	private static final String DATA = "stubs/data/";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern WIKI_FILE = Pattern.compile("(\\d+)_([a-z]+)\\.wiki");
	private static final Pattern LINK = Pattern.compile("\\[\\[([^|\\]]+)(?:\\|([^\\]]+))?\\]\\]");
	private static final Map<String, byte[]> wikis = new HashMap<String, byte[]>();
	private static boolean started = false;

	private Servers() {
	}

	/** Starts the servers once per JVM; later calls return at once. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", Servers::handle);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
		} catch (Exception e) {
			throw new IllegalStateException("The replacement servers could not start", e);
		}
		started = true;
	}

	/** A TLS context that serves the certificate of stubs/keystore.p12. */
	public static SSLContext ssl() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream("stubs/keystore.p12");
		try {
			keys.load(in, PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
				.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		try {
			body = answer(host, path, query(exchange.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			e.printStackTrace();
			body = null;
			status = 500;
		}
		if (body == null) {
			status = status == 200 ? 404 : status;
			body = (status + " " + host + path + "\n").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? type(path) : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The answer to a request, or null for 404. */
	private static byte[] answer(String host, String path, Map<String, String> query) throws Exception {
		if (host.equals("config.example") && path.equals("/location")) {
			return Files.readAllBytes(new File(DATA + "location.txt").toPath());
		} else if (host.equals("config.example") && path.equals("/catalog")) {
			return catalog();
		} else if (host.equals("files.example") || host.equals("mirror.example")) {
			String prefix = host.equals("files.example") ? "/" : "/store/";
			String name = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
			Matcher m = WIKI_FILE.matcher(name);
			if (name.equals("load_php_css1.css")) {
				return Files.readAllBytes(new File(DATA + "wiki.css").toPath());
			}
			return m.matches() ? wiki(host, m.group(1), m.group(2)) : null;
		} else if (host.equals("ssl.news-provider.example") && path.equals("/news.php")) {
			return news(query.get("country"));
		} else if (host.matches("[a-z]+\\.wikipedia\\.org")) {
			return wikipedia(host, host.substring(0, host.indexOf('.')), path, query);
		} else if (host.matches("[a-z0-9-]+\\.example") && new File(DATA + "news/" + host + ".txt").isFile()) {
			return newspaper(host, path);
		}
		return null;
	}

	private static String type(String path) {
		if (path.endsWith(".css") || path.equals("/w/load.php")) {
			return "text/css";
		} else if (path.endsWith(".png")) {
			return "image/png";
		} else if (path.endsWith(".wiki")) {
			return "application/x-sqlite3";
		} else if (path.equals("/w/api.php")) {
			return "text/xml; charset=utf-8";
		} else if (path.equals("/location") || path.equals("/catalog") || path.equals("/news.php")) {
			return "text/plain; charset=utf-8";
		}
		return "text/html; charset=utf-8";
	}

	/** The offered wikis, as INSERTs into WikiInternalDbHandler's purchasetable_download. */
	private static byte[] catalog() throws IOException {
		StringBuilder sql = new StringBuilder();
		for (String[] wiki : rows("catalog.txt", " +")) {
			int articles = Math.min(Integer.parseInt(wiki[4]), articles(wiki[0]).size());
			sql.append(sql.length() > 0 ? "#" : "").append(String.format(Locale.US,
					"INSERT INTO purchasetable_download (lang, size, name, version, narticles) VALUES (%s, %d, %s, %d, %d)",
					quote(wiki[0]), Integer.parseInt(wiki[1]), quote(wiki[2]), Integer.parseInt(wiki[3]), articles));
		}
		return sql.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The wiki database as dBProvider_wikinews and WikiDBHandler read it: page (FTS3: _id, title),
	 * text (_id, the wikitext's UTF-8 bytes deflated in zlib format), history and dbversion.
	 */
	private static synchronized byte[] wiki(String host, String size, String lang) throws Exception {
		for (String[] offer : rows("catalog.txt", " +")) {
			if (!offer[0].equals(lang) || !offer[1].equals(size) || !Arrays.asList(offer[5].split(",")).contains(host)) {
				continue;
			}
			String name = size + "_" + lang;
			if (!wikis.containsKey(name)) {
				List<String[]> articles = articles(lang);
				File file = File.createTempFile(name, ".wiki");
				file.delete();
				Class.forName("org.sqlite.JDBC");
				Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
				try {
					db.setAutoCommit(false);
					Statement create = db.createStatement();
					create.executeUpdate("CREATE VIRTUAL TABLE page USING fts3(_id, title)");
					create.executeUpdate("CREATE TABLE text (_id INTEGER PRIMARY KEY, text BLOB)");
					create.executeUpdate("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_visit INTEGER)");
					create.executeUpdate("CREATE TABLE dbversion (version INTEGER)");
					PreparedStatement version = db.prepareStatement("INSERT INTO dbversion (version) VALUES (?)");
					version.setInt(1, Integer.parseInt(offer[3]));
					version.executeUpdate();
					PreparedStatement page = db.prepareStatement("INSERT INTO page (docid, _id, title) VALUES (?, ?, ?)");
					PreparedStatement text = db.prepareStatement("INSERT INTO text (_id, text) VALUES (?, ?)");
					for (int id = 1; id <= Math.min(Integer.parseInt(offer[4]), articles.size()); id++) {
						page.setInt(1, id);
						page.setInt(2, id);
						page.setString(3, articles.get(id - 1)[0]);
						page.executeUpdate();
						text.setInt(1, id);
						text.setBytes(2, deflate(articles.get(id - 1)[1]));
						text.executeUpdate();
					}
					db.commit();
				} finally {
					db.close();
				}
				wikis.put(name, Files.readAllBytes(file.toPath()));
				file.delete();
			}
			return wikis.get(name);
		}
		return null;
	}

	private static byte[] deflate(String text) {
		Deflater deflater = new Deflater();
		deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * The newspapers of a country as INSERTs into newsadapter's table, '#' apart, ending "#444\n" so
	 * that newslist, cutting the last five characters, keeps just the statements. The country is the
	 * number whose digits newslist.country2code puts at places 2 and 8 of its twelve.
	 */
	private static byte[] news(String code) throws IOException {
		if (code == null || !code.matches("\\d{12}")) {
			return null;
		}
		String number = "" + code.charAt(2) + code.charAt(8);
		StringBuilder sql = new StringBuilder();
		for (String[] paper : rows("news/newspapers.txt", "\\|")) {
			if (paper[0].equals(number)) {
				sql.append(String.format(Locale.US, "INSERT INTO newspaper (name, url, urlnomob, countryiso, rank, mynews, mobile, country)"
						+ " VALUES (%s, %s, %s, %s, %d, 0, 1, %s)#", quote(paper[4]), quote(paper[5]), quote(paper[6]),
						quote(paper[1]), Integer.parseInt(paper[3]), quote(paper[2])));
			}
		}
		return sql.length() == 0 ? null : (sql + "444\n").getBytes(StandardCharsets.UTF_8);
	}

	/** A newspaper site: front page, two articles each with an image and the stylesheet; mobile under /m/. */
	private static byte[] newspaper(String host, String path) throws IOException {
		List<String> lines = Files.readAllLines(new File(DATA + "news/" + host + ".txt").toPath(), StandardCharsets.UTF_8);
		List<List<String>> articles = new ArrayList<List<String>>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.startsWith("== ")) {
				articles.add(new ArrayList<String>());
			}
			articles.get(articles.size() - 1).add(line.replaceFirst("^== ", ""));
		}
		boolean mobile = path.startsWith("/m/");
		String base = "http://" + host + (mobile ? "/m/" : "/");
		String page = mobile ? path.substring(3) : path.substring(1);
		Matcher number = Pattern.compile("(?:images/)?(\\d+)\\.(html|png)").matcher(page);
		int n = number.matches() ? Integer.parseInt(number.group(1)) : 0;
		StringBuilder body = new StringBuilder("<h1><a href=\"" + base + "\">" + escape(lines.get(0)) + "</a></h1>");
		if (page.equals("style.css")) {
			return Files.readAllBytes(new File(DATA + "news/style.css").toPath());
		} else if (page.isEmpty()) {
			body.append("<ul>");
			for (int i = 1; i <= articles.size(); i++) {
				body.append("<li><a href=\"").append(base).append(i).append(".html\">")
						.append(escape(articles.get(i - 1).get(0))).append("</a></li>");
			}
			return html(lines.get(0), "http://" + host + "/style.css", mobile, body.append("</ul>").toString());
		} else if (n < 1 || n > articles.size() || page.startsWith("images/") != number.group(2).equals("png")) {
			return null;
		} else if (page.endsWith(".png")) {
			return png(host + n);
		}
		List<String> article = articles.get(n - 1);
		body.append("<h2>").append(escape(article.get(0))).append("</h2><img src=\"http://").append(host)
				.append("/images/").append(n).append(".png\" alt=\"\">");
		for (String paragraph : article.subList(1, article.size())) {
			body.append("<p>").append(escape(paragraph)).append("</p>");
		}
		return html(article.get(0) + " - " + lines.get(0), "http://" + host + "/style.css", mobile, body.toString());
	}

	/** <lang>.wikipedia.org: the API's article query, article pages, their images and the stylesheet. */
	private static byte[] wikipedia(String host, String lang, String path, Map<String, String> query) throws IOException {
		List<String[]> articles = articles(lang);
		if (articles.isEmpty()) {
			return null;
		} else if (path.equals("/w/api.php") && "xml".equals(query.get("format")) && "query".equals(query.get("action"))
				&& "revisions".equals(query.get("prop")) && "content".equals(query.get("rvprop")) && query.containsKey("titles")) {
			StringBuilder normalized = new StringBuilder();
			StringBuilder pages = new StringBuilder();
			int missing = 0;
			for (String asked : query.get("titles").split("\\|")) {
				String title = normalize(asked);
				int id = find(articles, title);
				if (!title.equals(asked)) {
					normalized.append("<n from=\"").append(escape(asked)).append("\" to=\"").append(escape(title)).append("\"/>");
				}
				if (id < 1) {
					pages.append("<page _idx=\"").append(--missing).append("\" ns=\"0\" title=\"").append(escape(title)).append("\" missing=\"\"/>");
				} else {
					pages.append("<page _idx=\"").append(id).append("\" pageid=\"").append(id).append("\" ns=\"0\" title=\"")
							.append(escape(title)).append("\"><revisions><rev contentformat=\"text/x-wiki\" contentmodel=\"wikitext\""
							+ " xml:space=\"preserve\">").append(escape(articles.get(id - 1)[1])).append("</rev></revisions></page>");
				}
			}
			return ("<?xml version=\"1.0\"?><api batchcomplete=\"\"><query>"
					+ (normalized.length() > 0 ? "<normalized>" + normalized + "</normalized>" : "")
					+ "<pages>" + pages + "</pages></query></api>").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/w/load.php")) {
			return Files.readAllBytes(new File(DATA + "wiki.css").toPath());
		} else if (path.startsWith("/images/") && path.endsWith(".png")) {
			return find(articles, normalize(path.substring(8, path.length() - 4))) > 0 ? png(path) : null;
		} else if (!path.startsWith("/wiki/")) {
			// Any /w/api.php request other than the XML revision-content query reaches here and
			// gets a 404, whereas the real MediaWiki API answers every request and returns an
			// error document for unknown actions or parameters.
			return null;
		}
		int id = find(articles, normalize(path.substring(6)));
		// Up to five redirects are followed one after another, and only wikitext that starts with
		// "#REDIRECT" in capitals counts as a redirect; MediaWiki matches the redirect keyword in
		// any case and, on a page view, follows just one redirect, so a double redirect shows the
		// middle redirect page rather than the final target.
		for (int hop = 0; id > 0 && hop < 5 && articles.get(id - 1)[1].startsWith("#REDIRECT"); hop++) {
			Matcher target = LINK.matcher(articles.get(id - 1)[1]);
			id = target.find() ? find(articles, normalize(target.group(1))) : 0;
		}
		if (id < 1) {
			return null;
		}
		String title = articles.get(id - 1)[0];
		StringBuilder body = new StringBuilder("<h1>" + escape(title) + "</h1><img src=\"//" + host + "/images/"
				+ title.replace(' ', '_') + ".png\" alt=\"" + escape(title) + "\">");
		// Only <ref> blocks that close on the same line are dropped, and only headings, bold,
		// italic and [[links]] become HTML; templates, lists, tables and all other markup are kept
		// as escaped plain text, unlike MediaWiki's parser, which renders them.
		for (String line : articles.get(id - 1)[1].replaceAll("<ref[^>]*>.*?</ref>", "").split("\n")) {
			Matcher heading = Pattern.compile("(==+)\\s*(.*?)\\s*\\1").matcher(line);
			if (heading.matches()) {
				int level = heading.group(1).length();
				body.append("<h").append(level).append('>').append(escape(heading.group(2))).append("</h").append(level).append('>');
			} else if (!line.trim().isEmpty()) {
				String html = escape(line).replaceAll("'''(.+?)'''", "<b>$1</b>").replaceAll("''(.+?)''", "<i>$1</i>");
				Matcher link = LINK.matcher(html);
				StringBuffer text = new StringBuffer();
				while (link.find()) {
					link.appendReplacement(text, Matcher.quoteReplacement("<a href=\"/wiki/" + link.group(1).replace(' ', '_')
							+ "\">" + (link.group(2) != null ? link.group(2) : link.group(1)) + "</a>"));
				}
				body.append("<p>").append(link.appendTail(text)).append("</p>");
			}
		}
		return html(title + " - Wikipedia", "//" + host + "/w/load.php?modules=site.styles&amp;only=styles", false, body.toString());
	}

	/** The articles of a language, in file name order (the id of an article is its place, from 1): title and wikitext. */
	private static List<String[]> articles(String lang) throws IOException {
		File[] files = new File(DATA + "wiki/" + lang).listFiles();
		List<String[]> articles = new ArrayList<String[]>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				if (name.endsWith(".txt")) {
					articles.add(new String[] { name.substring(0, name.length() - 4).replace('_', ' '),
							new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() });
				}
			}
		}
		return articles;
	}

	/** The id of the article with this title, or 0. */
	private static int find(List<String[]> articles, String title) {
		for (int i = 0; i < articles.size(); i++) {
			if (articles.get(i)[0].equals(title)) {
				return i + 1;
			}
		}
		return 0;
	}

	/** A title as MediaWiki normalizes it: underscores to spaces, first letter upper case. */
	private static String normalize(String title) {
		// Only underscores become spaces, the ends are trimmed and the first letter is
		// upper-cased, so "foo__bar" becomes "Foo  bar" with two spaces and then matches no
		// article here; MediaWiki also merges runs of spaces and underscores into one, so the real
		// site would find "Foo bar" for it.
		String t = title.replace('_', ' ').trim();
		return t.isEmpty() ? t : t.substring(0, 1).toUpperCase(Locale.ROOT) + t.substring(1);
	}

	private static byte[] html(String title, String stylesheet, boolean mobile, String body) {
		return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ (mobile ? "<meta name=\"viewport\" content=\"width=device-width\">" : "")
				+ "<title>" + escape(title) + "</title><link rel=\"stylesheet\" href=\"" + stylesheet + "\"></head>"
				+ "<body" + (mobile ? " class=\"mobile\"" : "") + ">" + body + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	/** A picture for a page: a plain rectangle in a colour taken from its name. */
	private static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.35f, 0.85f);
		for (int x = 0; x < 160; x++) {
			for (int y = 0; y < 100; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The lines of a data table, without blank lines and # comments, split into fields. */
	private static List<String[]> rows(String file, String separator) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DATA + file).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.trim().split(separator));
			}
		}
		return rows;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
