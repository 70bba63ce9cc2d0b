/*
 * STAND-IN for the appliance that fenvitor and LocalTest talk to (a server that can't be had
 * here); not part of the product. HTTPS on loopback, port 443 unless another is given, with the
 * key in Certs/appliance.jks, requiring a client certificate that Certs/clients.p12 trusts (make
 * both with stubs/make-certs.sh). POST /cgi-bin/gateway answers the form field data base64-decoded,
 * or 400 when cfg or data is missing; any other path answers a short page naming the client.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public final class ApplianceStandIn {

	private static final String PASSWORD = "KEYSTORE_PASSWORD";

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		start(port);
		System.out.println("INFO: stand-in appliance listening on https://127.0.0.1:" + port);
	} // main

	public static HttpsServer start(int port) throws Exception {
		SSLContext sc = SSLContext.getInstance("TLS");
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load("Certs/appliance.jks", "JKS"), PASSWORD.toCharArray());
		TrustManagerFactory clients = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		clients.init(load("Certs/clients.p12", "PKCS12"));
		sc.init(keys.getKeyManagers(), clients.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sc) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", ApplianceStandIn::handle);
		server.start();
		return server;
	} // start

	private static KeyStore load(String fname, String ftype) throws Exception {
		KeyStore store = KeyStore.getInstance(ftype);
		try (InputStream in = new FileInputStream(fname)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	} // load

	private static void handle(HttpExchange exchange) throws IOException {
		HttpsExchange https = (HttpsExchange) exchange;
		String method = https.getRequestMethod();
		String path = https.getRequestURI().getPath();
		String client = ((X509Certificate) https.getSSLSession().getPeerCertificates()[0])
				.getSubjectX500Principal().getName();
		System.out.println("INFO: " + method + " " + path + " from " + client);

		byte[] reply;
		int status = 200;
		if ("POST".equals(method) && "/cgi-bin/gateway".equals(path)) {
			Map<String, String> form = parseForm(new String(https.getRequestBody().readAllBytes(),
					StandardCharsets.US_ASCII));
			if (form.get("cfg") == null || form.get("data") == null) {
				status = 400;
				reply = "cfg and data are needed\n".getBytes(StandardCharsets.US_ASCII);
			} else {
				reply = Base64.getDecoder().decode(form.get("data"));
			}
		} else {
			reply = ("Stand-in appliance: hello, " + client + "\n").getBytes(StandardCharsets.UTF_8);
		}
		https.sendResponseHeaders(status, reply.length);
		https.getResponseBody().write(reply);
		https.close();
	} // handle

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	} // parseForm

} // ApplianceStandIn
