// Stand-in replacement server for the app's API: HTTP and HTTPS on this machine, signature and session checks, images, weather and the contacts feed.
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ApiServer {

	public static final String DEFAULT_SECRET = "YOUR_API_SECRET";
	// functions whose authmethod-1 signature ends with their own lower-cased name
	static final Set<String> NAME_SIGNED = new HashSet<>(Arrays.asList("memberregister", "generalgetcountries", "generalgetnationalities", "generalgetcities"));
	static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\""), FILENAME = Pattern.compile("filename=\"([^\"]*)\""),
			IMAGE = Pattern.compile("(\\d+|t\\d+|pl\\d+|f[a-z]+)_([^/]*)\\.jpg"), SIZE = Pattern.compile("(\\d+)(?:c(\\d+))?");

	/** Everything the server knows; read it (under its lock) to check results. */
	public final Store store = new Store();
	public volatile String secret;
	private final HttpServer http;
	private HttpsServer https;
	private final ExecutorService pool;
	private final Api api;

	public static ApiServer start(int httpPort, int httpsPort, String dataFile) {
		return start(httpPort, httpsPort, dataFile, DEFAULT_SECRET);
	}

	/** Ports of 0 take free ports; an HTTPS port below 0 starts no HTTPS. A null data file loads nothing. */
	public static ApiServer start(int httpPort, int httpsPort, String dataFile, String secret) {
		try {
			return new ApiServer(httpPort, httpsPort, dataFile, secret);
		} catch (Exception e) {
			throw new IllegalStateException("The server could not start: " + e, e);
		}
	}

	private ApiServer(int httpPort, int httpsPort, String dataFile, String secret) throws Exception {
		this.secret = secret;
		if (dataFile != null) store.load(dataFile);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api-server");
			t.setDaemon(true);
			return t;
		});
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
		api = new Api(store, "http://localhost:" + http.getAddress().getPort() + "/");
		contexts(http);
		http.start();
		if (httpsPort >= 0) {
			try {
				https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				contexts(https);
				https.start();
			} catch (Exception e) {
				http.stop(0);
				throw e;
			}
		}
	}

	private void contexts(HttpServer s) {
		s.setExecutor(pool);
		s.createContext("/api/", this::api);
		s.createContext("/img/", this::image);
		s.createContext("/weather", this::weather);
		s.createContext("/m8/feeds/contacts/", this::contacts);
		s.createContext("/page/", this::page);
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/localhost.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	public int httpPort() { return http.getAddress().getPort(); }
	public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }
	public String apiUrl() { return "http://localhost:" + httpPort() + "/api/"; }
	public String safeApiUrl() { return https == null ? null : "https://localhost:" + httpsPort() + "/api/"; }
	public String weatherUrl() { return "http://localhost:" + httpPort() + "/weather"; }
	public String contactsFeedUrl() { return "http://localhost:" + httpPort() + "/m8/feeds/contacts/"; }

	public void stop() {
		http.stop(0);
		if (https != null) https.stop(0);
		pool.shutdownNow();
	}

	// ---- the API

	private void api(HttpExchange x) throws IOException {
		JSONObject reply;
		try {
			Api.Req r = new Api.Req();
			String path = x.getRequestURI().getPath();
			r.func = path.substring(path.indexOf("/api/") + 5).replace("/", "").toLowerCase();
			byte[] body = x.getRequestBody().readAllBytes();
			form(x.getRequestURI().getRawQuery(), r.p);
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) multipart(body, ct, r);
			else form(new String(body, StandardCharsets.UTF_8), r.p);
			reply = answer(r);
		} catch (Exception e) {
			reply = envelope(null, 500, "Server error: " + e);
		}
		send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject answer(Api.Req r) {
		try {
			if (r.func.equals("photouploadfromurl")) fetchLocal(r);
			synchronized (store) {
				verify(r);
				return envelope(api.call(r), 0, "");
			}
		} catch (Api.Fail f) {
			return envelope(null, f.code, f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return envelope(null, 500, "Server error: " + e);
		}
	}

	/** Checks sig (api.md 1.3) and finds the session member: uid+utk with authmethod 0, uid and a sig made with the member's token with authmethod 1. */
	private void verify(Api.Req r) throws Api.Fail {
		String sig = r.p.remove("sig");
		if (sig == null) throw new Api.Fail(Api.ERR_SIG, "The request is not signed");
		List<String> keys = new ArrayList<>(r.p.keySet());
		keys.sort(String.CASE_INSENSITIVE_ORDER);
		StringBuilder b = new StringBuilder();
		for (String k : keys) b.append(k).append(r.p.get(k));
		Store.Member m = store.member(r.i("uid"));
		if (r.s("authmethod").equals("1")) {
			boolean byToken = false;
			if (NAME_SIGNED.contains(r.func)) {
				if (!Store.md5(b + r.func).equalsIgnoreCase(sig)) throw new Api.Fail(Api.ERR_SIG, "Wrong signature");
			} else if (!r.func.equals("partnermemberlogin")) {
				// the login itself is signed with the cleartext password, which the server never sees
				if (m == null || !Store.md5(b + m.token).equalsIgnoreCase(sig)) throw new Api.Fail(Api.ERR_SIG, "Wrong signature");
				byToken = true;
			}
			if (byToken) r.me = m;
		} else {
			if (!Store.md5(b + secret).equalsIgnoreCase(sig)) throw new Api.Fail(Api.ERR_SIG, "Wrong signature");
			if (m != null && m.token.equals(r.s("utk"))) r.me = m;
		}
		if (r.me == null && !Api.ALL.contains(r.func)) throw new Api.Fail(Api.ERR_SESSION, "Your session has ended, please log in again");
	}

	static JSONObject envelope(JSONArray rs, int code, String desc) {
		try {
			JSONObject res = new JSONObject().put("value", code == 0 ? "OK" : "ERROR").put("count", rs == null ? 0 : rs.length()).put("err_num", code)
					.put("err_msg", code).put("err_desc", desc == null ? "" : desc);
			return new JSONObject().put("result", res).put("RS", rs == null ? new JSONArray() : rs);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void form(String body, Map<String, String> into) {
		if (body == null) return;
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** multipart/form-data: every field value is URL-decoded, as the app URL-encodes them; the part with a filename is the file. */
	static void multipart(byte[] b, String contentType, Api.Req r) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(b, delim, start);
			int he = indexOf(b, gap, start);
			if (next < 0 || he < 0 || he > next) break;
			String headers = new String(b, start, he - start, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
			Matcher nm = NAME.matcher(headers), fm = FILENAME.matcher(headers);
			if (fm.find()) {
				r.file = content;
				r.fileName = fm.group(1);
			} else if (nm.find())
				r.p.put(nm.group(1), decode(new String(content, StandardCharsets.UTF_8)));
			pos = next;
		}
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** PhotoUploadFromURL: an image on this machine is fetched (outside the store lock); others are kept as their URL only. */
	private static void fetchLocal(Api.Req r) {
		try {
			URL u = new URL(r.s("file_url"));
			if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) return;
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() == 200) try (InputStream in = c.getInputStream()) {
				r.file = in.readAllBytes();
			}
		} catch (Exception e) {
			// the photo keeps its source URL and is drawn when asked for
		}
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) x.getResponseBody().write(body);
		x.close();
	}

	// ---- images: stored bytes, or a picture drawn from what the key names, at any size token

	private void image(HttpExchange x) throws IOException {
		Matcher m = IMAGE.matcher(x.getRequestURI().getPath().substring("/img/".length()));
		byte[] out = null;
		String label = null;
		if (m.matches()) {
			String key = m.group(1);
			synchronized (store) {
				if (key.matches("\\d+")) {
					Store.Photo p = store.photos.get(Integer.parseInt(key));
					if (p != null && p.bytes != null && p.bytes.length > 0) out = p.bytes;
					else if (p != null) label = p.note.isEmpty() ? "Photo " + p.key : p.note;
				} else if (key.startsWith("pl")) {
					Store.Place p = store.place(Integer.parseInt(key.substring(2)));
					label = p == null ? null : p.name;
				} else if (key.startsWith("t")) {
					Store.Town t = store.town(Integer.parseInt(key.substring(1)));
					label = t == null ? null : t.name;
				} else {
					Store.Country c = store.country(key.substring(1));
					label = c == null ? null : c.code;
				}
			}
			if (out == null && label != null) out = picture(label, m.group(2));
		}
		if (out == null) send(x, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
		else send(x, 200, "image/jpeg", out);
	}

	/** A JPEG of the size the token asks for (90c90 = 90x90, 640x = 640 wide), coloured by and showing the label. */
	static byte[] picture(String label, String token) {
		try {
			Matcher s = SIZE.matcher(token);
			int w = s.find() ? Integer.parseInt(s.group(1)) : 320;
			int h = s.group(2) != null ? Integer.parseInt(s.group(2)) : w * 3 / 4;
			w = Math.max(8, Math.min(1600, w));
			h = Math.max(8, Math.min(1600, h));
			BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = im.createGraphics();
			g.setColor(Color.getHSBColor((label.hashCode() & 0xffff) / 65535f, 0.45f, 0.7f));
			g.fillRect(0, 0, w, h);
			try {
				g.setColor(Color.WHITE);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, Math.min(h / 6, 2 * w / Math.max(1, label.length())))));
				FontMetrics fm = g.getFontMetrics();
				g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent()) / 2);
			} catch (Throwable e) {
				// no fonts: the colour alone
			}
			g.dispose();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(im, "jpg", b);
			return b.toByteArray();
		} catch (Throwable e) {
			return null;
		}
	}

	// ---- weather (the format the home screen reads: main.temp, weather[0].icon)

	private void weather(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<>();
		form(x.getRequestURI().getRawQuery(), q);
		JSONObject o = new JSONObject();
		int status = 200;
		try {
			double lat = Double.parseDouble(q.getOrDefault("lat", "x")), lon = Double.parseDouble(q.getOrDefault("lon", "x"));
			Store.Reading best = null;
			synchronized (store) {
				for (Store.Reading r : store.weather)
					if (Store.km(lat, lon, r.lat, r.lon) <= 50 && (best == null || Store.km(lat, lon, r.lat, r.lon) < Store.km(lat, lon, best.lat, best.lon))) best = r;
			}
			if (best == null) {
				status = 404;
				o.put("cod", "404").put("message", "no weather reading near this place");
			} else {
				String units = q.getOrDefault("units", "");
				double t = units.equals("metric") ? best.temp : units.equals("imperial") ? best.temp * 9 / 5 + 32 : best.temp + 273.15;
				String[] kinds = { "01Clear", "02Clouds", "03Clouds", "04Clouds", "09Drizzle", "10Rain", "11Thunderstorm", "13Snow", "50Mist" };
				String main = "Clear";
				for (String k : kinds) if (best.icon.startsWith(k.substring(0, 2))) main = k.substring(2);
				o.put("coord", new JSONObject().put("lat", best.lat).put("lon", best.lon))
						.put("weather", new JSONArray().put(new JSONObject().put("main", main).put("description", main.toLowerCase()).put("icon", best.icon)))
						.put("main", new JSONObject().put("temp", Math.round(t * 100) / 100.0)).put("name", best.name).put("cod", 200);
			}
		} catch (Exception e) {
			status = 400;
		}
		String body = status == 400 ? "{\"cod\":\"400\",\"message\":\"lat and lon are needed\"}" : o.toString();
		send(x, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	// ---- Google contacts feed: GET <feed>/<account>/full?alt=json&max-results=N&access_token=token-for-<account>

	private void contacts(HttpExchange x) throws IOException {
		String rest = x.getRequestURI().getPath().substring("/m8/feeds/contacts/".length());
		String account = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
		Map<String, String> q = new HashMap<>();
		form(x.getRequestURI().getRawQuery(), q);
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String token = q.containsKey("access_token") ? q.get("access_token") : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
		// Only the literal token "token-for-" plus the account is accepted, whether it comes from
		// access_token or a Bearer header, whereas Google's contacts feed checks OAuth access
		// tokens that Google itself issued.
		if (!token.equals("token-for-" + account)) {
			send(x, 403, "text/plain", "the token is not for this account".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Only max-results is read, and start-index and the other query options are ignored, so
		// every reply begins at the account's first contact, whereas Google's feed honours
		// start-index for paging.
		int max = 25;
		try {
			max = Integer.parseInt(q.getOrDefault("max-results", "25"));
		} catch (NumberFormatException e) {
			// keep the default
		}
		try {
			JSONArray entries = new JSONArray();
			int total = 0;
			synchronized (store) {
				for (Map.Entry<String, List<Store.GContact>> e : store.googleContacts.entrySet())
					if (e.getKey().equalsIgnoreCase(account)) for (Store.GContact c : e.getValue()) {
						total++;
						if (entries.length() >= max) continue;
						JSONArray emails = new JSONArray();
						for (String em : c.emails) emails.put(new JSONObject().put("address", em).put("primary", emails.length() == 0 ? "true" : "false"));
						entries.put(new JSONObject().put("id", new JSONObject().put("$t", account + "/contact/" + total)).put("title", new JSONObject().put("$t", c.name))
								.put("gd$email", emails));
					}
			}
			// The reply is JSON even when alt=json is absent, whereas Google's feed answers with
			// Atom XML by default, and each entry id is the account, "/contact/" and its position
			// rather than a Google contact URL.
			JSONObject feed = new JSONObject().put("id", new JSONObject().put("$t", account)).put("title", new JSONObject().put("$t", account + "'s Contacts"))
					.put("openSearch$totalResults", new JSONObject().put("$t", String.valueOf(total))).put("entry", entries);
			send(x, 200, "application/json; charset=utf-8", new JSONObject().put("version", "1.0").put("encoding", "UTF-8").put("feed", feed).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(x, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- pages GeneralGetURL points at

	private void page(HttpExchange x) throws IOException {
		String type = x.getRequestURI().getPath().substring("/page/".length()).replaceAll("[<>&\"]", "");
		send(x, 200, "text/html; charset=utf-8", ("<html><head><title>" + type + "</title></head><body><h1>" + type + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) {
		int port = 8080, httpsPort = 8443;
		String data = "stubs/server/data.json", secret = DEFAULT_SECRET;
		for (int i = 0; i < args.length; i++) {
			String v = i + 1 < args.length ? args[i + 1] : "";
			switch (args[i]) {
			case "--port": port = Integer.parseInt(v); i++; break;
			case "--https-port": httpsPort = Integer.parseInt(v); i++; break;
			case "--data": data = v; i++; break;
			case "--secret": secret = v; i++; break;
			default:
				System.err.println("usage: ApiServer [--port N] [--https-port N] [--data FILE] [--secret S]");
				System.exit(2);
			}
		}
		ApiServer s = start(port, httpsPort, data, secret);
		System.out.println("API URL:           " + s.apiUrl());
		System.out.println("Safe API URL:      " + s.safeApiUrl());
		System.out.println("Weather URL:       " + s.weatherUrl());
		System.out.println("Contacts feed URL: " + s.contactsFeedUrl());
		System.out.println("Images:            http://localhost:" + s.httpPort() + "/img/");
	}
}
