/*
 * Sends GET or form POST requests over HttpURLConnection and returns a two-element array. It holds
 * "1" and the body decoded with Ini._ENCODED_API on HTTP 200, and "0" and "" otherwise. Every
 * public entry ends in request, where a null body means GET and any other body is posted. I/O
 * errors are printed, not thrown.
 */
package veltatia.salewell.libs;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import veltatia.salewell.inc.Ini;

/**
 * HTTP请求，返回 {状态, 内容}：状态"1"为成功读取内容，"0"为失败（内容为""）
 */
public class HttpConnect {

	/**
	 * Package-private so HttpDownLoader can open streams with the same timeouts. Both timeouts are
	 * in milliseconds.
	 */
	static HttpURLConnection open(String url, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		return conn;
	}

	public static String[] httpClientGet(String url) {
		return request(url, null, Ini._HTTP_CONNECT_TIMEOUT, Ini._HTTP_READ_TIMEOUT);
	}

	public static String[] httpClientPost(String url, List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair p : params) {
				// Pairs are joined with "&" and each name and value is URL-encoded. For example,
				// (a, "x y") and (b, "1") give "a=x+y&b=1".
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(p.getName(), Ini._ENCODED_API))
						.append("=").append(URLEncoder.encode(p.getValue(), Ini._ENCODED_API));
			}
		} catch (IOException e) {
			return new String[] { "0", "" };
		}
		return urlConnectPost(url, sb.toString());
	}

	public static String[] urlConnectPost(String url, String body) {
		return request(url, body, Ini._HTTP_CONNECT_TIMEOUT, Ini._HTTP_READ_TIMEOUT);
	}

	public static String[] urlConnectPost(String url, String body, int connectTimeout, int readTimeout) {
		return request(url, body, connectTimeout, readTimeout);
	}

	private static String[] request(String url, String body, int connectTimeout, int readTimeout) {
		// Starts as the failure value, so any exception or non-200 status leaves {"0", ""}.
		String[] result = { "0", "" };
		HttpURLConnection conn = null;
		try {
			conn = open(url, connectTimeout, readTimeout);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(Ini._ENCODED_API));
				out.close();
			}
			// Only 200 counts as success. Other codes, such as 204, return failure without reading
			// the body.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				result[1] = bytes.toString(Ini._ENCODED_API);
				// The status is set only after the body has been read and decoded, so a read error
				// never reports success with partial text.
				result[0] = "1";
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				// Runs in finally, so the connection is released on the error path too.
				conn.disconnect();
			}
		}
		return result;
	}
}
