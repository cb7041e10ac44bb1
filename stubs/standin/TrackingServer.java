// Stand-in for the tracking server, which can't be had here. It listens on 127.0.0.1 at the
// https.proxyPort setting and is the HTTPS proxy that GSNTracker's requests go through: it accepts
// CONNECT for the tracking hosts only, ends the tunnel itself with the key in the
// javax.net.ssl.trustStore file, and serves the two tracking paths. It never opens a connection.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TrackingServer {
	public static final String PATH_CLIENT = "/TrackClickInstall/log_directclient.php";
	public static final String PATH_DEBUG = "/TrackClickInstall/log_direct_debug.php";
	private static final List<String> HOSTS =
			Arrays.asList("203.0.113.28", "tracking.example", "tracking-sea.example", "tracking-in.example");

	/** A request the server got, with its decoded query fields and the body it answered. */
	public static class Request {
		public final String host;
		public final String path;
		public final String action;
		public final Map<String, String> fields;
		public final String body;

		Request(String host, String path, Map<String, String> fields, String body) {
			this.host = host;
			this.path = path;
			this.action = fields.get("actiontype");
			this.fields = fields;
			this.body = body;
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final ServerSocket mServer;
	private final SSLSocketFactory mTls;

	private TrackingServer() throws Exception {
		String keyFile = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		mTls = context.getSocketFactory();
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				Integer.parseInt(System.getProperty("https.proxyPort"))));
	}

	/** Starts the server on the https.proxyPort setting. */
	public static TrackingServer start() throws Exception {
		final TrackingServer server = new TrackingServer();
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.mServer.isClosed()) {
					try {
						final Socket socket = server.mServer.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								server.serve(socket);
							}
						}).start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "TrackingServer");
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public void stop() throws IOException {
		mServer.close();
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String[] connect = readHead(in).split(" ");
			String authority = connect.length > 1 ? connect[1] : "";
			String host = authority.endsWith(":443") ? authority.substring(0, authority.length() - 4) : "";
			if (!connect[0].equals("CONNECT") || !HOSTS.contains(host)) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
				socket.close();
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
			out.flush();
			SSLSocket tls = (SSLSocket) mTls.createSocket(socket, host, socket.getPort(), true);
			tls.setUseClientMode(false);
			String target = readHead(tls.getInputStream()).split(" ")[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (String pair : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					fields.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String status = "200 OK";
			String body;
			if (path.equals(PATH_CLIENT) || path.equals(PATH_DEBUG)) {
				body = "{\"Result\":\"" + (signatureChecks(path, fields) ? 1 : 0) + "\"}";
			} else {
				status = "404 Not Found";
				body = "";
			}
			requests.add(new Request(host, path, fields, body));
			System.out.println("TrackingServer: " + host + path + " " + fields.get("actiontype") + " -> " + status + " " + body);
			byte[] bytes = body.getBytes("UTF-8");
			OutputStream tlsOut = tls.getOutputStream();
			tlsOut.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
					+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			tlsOut.write(bytes);
			tlsOut.flush();
			tls.close();
		} catch (Exception e) {
			System.out.println("TrackingServer: " + e);
		}
	}

	/**
	 * sig is md5(partnerid + appname + uniqueid + last 6 digits of actiontime + actiontype); ALIVE
	 * leaves out uniqueid and the debug path leaves out partnerid.
	 */
	private static boolean signatureChecks(String path, Map<String, String> fields) throws Exception {
		String time = field(fields, "actiontime");
		time = time.length() > 6 ? time.substring(time.length() - 6) : time;
		String signed;
		if (path.equals(PATH_DEBUG)) {
			signed = field(fields, "appname") + field(fields, "uniqueid") + time + field(fields, "actiontype");
		} else if ("ALIVE".equals(fields.get("actiontype"))) {
			signed = field(fields, "partnerid") + field(fields, "appname") + time + field(fields, "actiontype");
		} else {
			signed = field(fields, "partnerid") + field(fields, "appname") + field(fields, "uniqueid") + time
					+ field(fields, "actiontype");
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString().equals(fields.get("sig"));
	}

	private static String field(Map<String, String> fields, String name) {
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	/** Reads a request line and its headers up to the blank line; returns the request line, read as UTF-8. */
	private static String readHead(InputStream in) throws IOException {
		String first = null;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				if (line.size() == 0) {
					break;
				}
				if (first == null) {
					first = line.toString("UTF-8");
				}
				line.reset();
			} else if (c != '\r') {
				line.write(c);
			}
		}
		return first == null ? "" : first;
	}
}
