// Stand-in for the content server and the push-registration server, which can't be had here. It
// serves HTTPS on this machine (the hosts file points the app's host names here), answering each
// request from the catalogue data file: config, makes, models, latest, search, descriptions,
// generated pictures and registration.
package com.evlenex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	public static final String THUMB_ID = "t1";
	public static final String HD_ID = "h1";
	static final int THUMB_WIDTH = 160, THUMB_HEIGHT = 120, HD_WIDTH = 1024, HD_HEIGHT = 768;
	private static final int LATEST_COUNT = 5;
	/** The salt of the app's path hash: its abbreviation, "Code" and its image quality. */
	private static final String NAME_SALT = "NCSCode85";
	private static final Pattern PICTURE = Pattern.compile("^/([0-9a-f]{32})/((.+)_([a-z0-9]+)_([0-9a-f]{2})\\.jpg)$");
	private static final Pattern MODEL = Pattern.compile("^(.+?)-(.+)_(\\d+)$");

	/** Settings: host names that answer 503, the config's message, and the registration answer. */
	public final Set<String> failingHosts = Collections.synchronizedSet(new java.util.HashSet<String>());
	public volatile String messageText = null;
	public volatile boolean messageSticky = false;
	public volatile int messageUpdate = 0;
	public volatile boolean refuseRegistrations = false;
	/** Every request as "host path | user agent | referer", and the registered tokens. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	public final List<String> tokens = new CopyOnWriteArrayList<>();

	private final List<String[]> models = new ArrayList<>();
	private HttpsServer server;
	private ExecutorService executor;

	public StandInServer(String catalogue) throws IOException {
		for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.contains("|")) {
				models.add(line.split("\\|", -1));
			}
		}
	}

	/** Listens on port 443 with the key store named by the system property standin.store. */
	public static StandInServer start() throws Exception {
		StandInServer s = new StandInServer(System.getProperty("standin.data"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] password = "standin".toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.store"))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.server.createContext("/", s::handle);
		s.executor = Executors.newFixedThreadPool(4);
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(host + exchange.getRequestURI() + " | " + exchange.getRequestHeaders().getFirst("User-Agent") + " | " + exchange.getRequestHeaders().getFirst("Referer"));
		byte[] body;
		String type = "text/xml; charset=utf-8";
		if (failingHosts.contains(host)) {
			body = null;
		} else if (host.startsWith("gcm.")) {
			body = register(param(query, "t"));
		} else if (host.startsWith("thumbs") || host.startsWith("hd")) {
			body = picture(path, host.startsWith("thumbs"));
			type = "image/jpeg";
		} else if (path.equals("/main64472.xml")) {
			body = config();
		} else {
			body = content(path, query);
			type = path.endsWith(".htm") ? "text/html; charset=utf-8" : type;
		}
		int status = (body != null) ? 200 : (failingHosts.contains(host) ? 503 : 404);
		if (body == null) {
			body = bytes((status == 503) ? "Service unavailable" : "Not found");
			type = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
		exchange.close();
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private byte[] register(String token) {
		if (refuseRegistrations || token.isEmpty()) {
			return bytes("ERR");
		}
		tokens.add(token);
		return bytes("OK");
	}

	private byte[] config() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<conf>\n")
				.append("<srv core=\"core.autogallery.example\" thumbs=\"thumbs.autogallery.example\" hd=\"hd.autogallery.example\"/>\n")
				.append("<backup core=\"core2.autogallery.example\" thumbs=\"thumbs2.autogallery.example\" hd=\"hd2.autogallery.example\"/>\n")
				.append("<thumb width=\"" + THUMB_WIDTH + "\" height=\"" + THUMB_HEIGHT + "\" id=\"" + THUMB_ID + "\"/>\n")
				.append("<hd width=\"" + HD_WIDTH + "\" height=\"" + HD_HEIGHT + "\" id=\"" + HD_ID + "\"/>\n");
		if (messageText != null) {
			sb.append("<msg text=\"" + escape(messageText) + "\" d=\"" + (messageSticky ? 1 : 0) + "\" u=\"" + messageUpdate + "\"/>\n");
		}
		return bytes(sb.append("</conf>\n").toString());
	}

	/** Makes, a make's models, the latest models, search results and descriptions. */
	private byte[] content(String path, String query) {
		if (path.equals("/makes64472.xml")) {
			StringBuilder sb = new StringBuilder("<makes>\n");
			List<String> seen = new ArrayList<>();
			for (String[] m : models) {
				if (!seen.contains(m[0])) {
					seen.add(m[0]);
					sb.append("<make name=\"" + m[0] + "\" cnt=\"" + modelsOf(m[0]).size() + "\"/>\n");
				}
			}
			return bytes(sb.append("</makes>\n").toString());
		}
		if (path.equals("/latest64472.xml")) {
			List<String[]> latest = new ArrayList<>(models);
			latest.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
			return modelList(latest.subList(0, Math.min(LATEST_COUNT, latest.size())), true);
		}
		if (path.equals("/search64472.xml")) {
			List<String[]> found = new ArrayList<>();
			String[] words = param(query, "q").toLowerCase(Locale.US).trim().split("\\s+");
			for (String[] m : models) {
				String text = (m[0] + " " + m[1] + " " + m[2]).replace('_', ' ').toLowerCase(Locale.US);
				boolean all = words.length > 0 && !words[0].isEmpty();
				for (String w : words) {
					all &= text.contains(w);
				}
				if (all) {
					found.add(m);
				}
			}
			return modelList(found, true);
		}
		Matcher list = Pattern.compile("^/([^/]+)/list64472\\.xml$").matcher(path);
		if (list.matches() && !modelsOf(list.group(1)).isEmpty()) {
			return modelList(modelsOf(list.group(1)), false);
		}
		Matcher desc = Pattern.compile("^/([^/]+)/(\\d+)-([^/]+)/desc64472\\.htm$").matcher(path);
		if (desc.matches()) {
			for (String[] m : modelsOf(desc.group(1))) {
				if (m[2].equals(desc.group(2)) && m[1].equalsIgnoreCase(desc.group(3)) && !m[4].isEmpty()) {
					return bytes("<h1>" + (m[0] + " " + m[1]).replace('_', ' ') + " (" + m[2] + ")</h1>\n<p>" + escape(m[4]) + "</p>\n");
				}
			}
		}
		return null;
	}

	private List<String[]> modelsOf(String make) {
		List<String[]> list = new ArrayList<>();
		for (String[] m : models) {
			if (m[0].equalsIgnoreCase(make)) {
				list.add(m);
			}
		}
		return list;
	}

	private static byte[] modelList(List<String[]> list, boolean withMake) {
		StringBuilder sb = new StringBuilder("<models>\n");
		for (String[] m : list) {
			sb.append("<model " + (withMake ? "make=\"" + m[0] + "\" " : "") + "name=\"" + m[1] + "\" year=\"" + m[2]
					+ "\" cnt=\"" + m[3] + "\" d=\"" + (m[4].isEmpty() ? 0 : 1) + "\"/>\n");
		}
		return bytes(sb.append("</models>\n").toString());
	}

	/**
	 * A picture named as the app names them: "/" + hash + "/" + name, the hash made from the name.
	 * Thumbnails of a make or a model, and a model's HD pictures 01 to its count.
	 */
	private byte[] picture(String path, boolean thumb) throws IOException {
		Matcher p = PICTURE.matcher(path);
		if (!p.matches() || !p.group(1).equals(md5(NAME_SALT + p.group(2))) || !p.group(4).equals(thumb ? THUMB_ID : HD_ID)) {
			return null;
		}
		int position = Integer.parseInt(p.group(5), 16);
		Matcher m = MODEL.matcher(p.group(3));
		String[] model = null;
		if (m.matches()) {
			for (String[] c : modelsOf(m.group(1))) {
				if (c[1].equals(m.group(2)) && c[2].equals(m.group(3))) {
					model = c;
				}
			}
			if (model == null || position > Integer.parseInt(model[3]) || (!thumb && position == 0)) {
				return null;
			}
		} else if (modelsOf(p.group(3)).isEmpty() || !thumb || position != 0) {
			return null;
		}
		BufferedImage image = thumb ? new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_RGB)
				: new BufferedImage(HD_WIDTH, HD_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((p.group(3).hashCode() % 360) / 360f, 0.6f, 0.8f)));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.WHITE);
		g.drawString(p.group(3).replace('_', ' ') + " " + position, 8, image.getHeight() / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
