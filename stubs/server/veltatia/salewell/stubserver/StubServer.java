/*
 * Stub server: a small working stand-in for the vendor's HTTP backend (Ini._API_SERVER_CHAIN and the
 * other addresses), on the JDK's HttpServer at 127.0.0.1. It answers every path, dispatches on
 * "act" from the query or the form body, checks "sign" and replies {"state":..,"mesg":..}.
 * The data and the actions are in Backend. Run alone: java veltatia.salewell.stubserver.StubServer <port>
 */
package veltatia.salewell.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServer implements HttpHandler {
	private final HttpServer http;
	private volatile Backend backend;

	private StubServer(HttpServer http, Backend backend) {
		this.http = http;
		this.backend = backend;
	}

	/** Starts on 127.0.0.1 with the seed data; port 0 takes a free port. */
	public static StubServer start(int port) throws IOException {
		Backend b = new Backend();
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubServer s = new StubServer(h, b);
		h.createContext("/", s);
		h.start();
		return s;
	}

	public Backend backend() {
		return backend;
	}

	/** Starts the data over from the seed. */
	public void reset() throws IOException {
		backend = new Backend();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stub server on 127.0.0.1:" + s.port() + " (-Dsalewell.server=127.0.0.1:" + s.port() + ")");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<String, String>();
		form(f, ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
		form(f, body.toString("UTF-8"));
		Object res;
		try {
			res = dispatch(f, ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Host"));
		} catch (RuntimeException e) {
			res = Backend.fail(-1, "服务器处理异常: " + e);
		}
		byte[] out = res instanceof byte[] ? (byte[]) res : res == null ? new byte[0] : Json.write(res).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", res instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(res == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private Object dispatch(Map<String, String> f, String path, String host) {
		String act = f.get("act");
		if (act == null) {
			return path.startsWith("/pages/barcode") ? backend.barcodeImage(f) : Backend.fail(-2, "缺少act参数");
		}
		if (!f.containsKey("p")) return backend.form(act, f);
		String p = f.get("p");
		if (!Backend.sign(act, p).equalsIgnoreCase("" + f.get("sign"))) return Backend.fail(-7, "签名错误");
		Object json;
		try {
			json = Json.parse(p);
		} catch (RuntimeException e) {
			return Backend.fail(-2, "参数错误");
		}
		if (!(json instanceof Map)) return Backend.fail(-2, "参数错误");
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) json;
		return backend.act(act, m, host);
	}

	private static void form(Map<String, String> f, String s) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) f.put(dec(kv.substring(0, e)), dec(kv.substring(e + 1)));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
