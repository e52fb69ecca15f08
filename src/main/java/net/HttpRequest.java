/** One HTTP request over Connector/HttpConnection; the result table holds "respCode", "contType" and "data". */
package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each instance only holds the request parts; the static execute does all connection work.
 */
public final class HttpRequest {
	private String url;
	private String method;
	private byte[] body;
	private Hashtable headers;

	/**
	 * The string body becomes UTF-8 bytes, and a null body stays null.
	 */
	public HttpRequest(String url, String method, String body, Hashtable headers) {
		this(url, method, utf8(body), headers);
	}

	public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}

	/**
	 * Sends the request and reads the whole answer. Both connection ways
	 * (mode) go straight to the URL; extra is unused. On an I/O failure the
	 * result is null.
	 */
	public static Hashtable execute(HttpRequest r, boolean mode, String extra) {
		HttpConnection c = null;
		InputStream in = null;
		OutputStream out = null;
		// The comparison is case-sensitive, so only "GET" moves the body into the query string.
		boolean get = "GET".equals(r.method);
		String u = r.url;
		try {
			if (get && r.body != null && r.body.length > 0) {
				String sep = u.indexOf('?') < 0 ? "?" : (u.endsWith("?") || u.endsWith("&") ? "" : "&");
				u = u + sep + new String(r.body, "UTF-8");
			}
			c = (HttpConnection) Connector.open(u, Connector.READ_WRITE, true);
			c.setRequestMethod(get ? HttpConnection.GET : r.method);
			if (r.headers != null) {
				for (Enumeration e = r.headers.keys(); e.hasMoreElements();) {
					String k = e.nextElement().toString();
					c.setRequestProperty(k, r.headers.get(k).toString());
				}
			}
			// Content-Length is set before the output stream is opened, because request properties
			// must be set before the request is written.
			if (!get && r.body != null) {
				c.setRequestProperty("Content-Length", String.valueOf(r.body.length));
				out = c.openOutputStream();
				out.write(r.body);
				out.flush();
			}
			int code = c.getResponseCode();
			String type = c.getType();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				in = c.openInputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1)
					data.write(buf, 0, n);
			} catch (IOException e) {
				// For a code outside 200–299 an unreadable body is tolerated and data stays empty,
				// for example on a 404. For a 2xx code the error is rethrown, so the result is
				// null.
				if (code >= 200 && code <= 299)
					throw e;
			}
			Hashtable result = new Hashtable();
			result.put("respCode", new Integer(code));
			result.put("contType", type == null ? "" : type);
			result.put("data", data.toByteArray());
			return result;
		} catch (IOException e) {
			return null;
		} finally {
			// Each close has its own try, so a failing close does not skip the later ones.
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			try {
				if (c != null)
					c.close();
			} catch (IOException e) {
			}
		}
	}

	private static byte[] utf8(String s) {
		if (s == null)
			return null;
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The fallback uses the platform default encoding.
			return s.getBytes();
		}
	}
}
