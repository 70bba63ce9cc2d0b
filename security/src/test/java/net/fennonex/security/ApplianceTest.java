/*
 * Starts one ApplianceStandIn server for the whole class, shares it through a static field, and
 * stops it after the last test. Each test builds a client through client(), then checks
 * certificate pinning, trust-all fetching and keystore loading. It also checks that LocalTest and
 * HttpsGetPage leave the process-wide hostname verifier and the renegotiation setting as they
 * found them.
 */
package net.fennonex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

import stubs.ApplianceStandIn;

/**
 * LocalTest and HttpsGetPage against the stand-in appliance on 127.0.0.1:443 (run from the
 * repository root, after stubs/make-certs.sh).
 */
public class ApplianceTest {

	private static final String PWD = "KEYSTORE_PASSWORD";
	/**
	 * This is the server's greeting for any path other than the gateway, built from the client
	 * certificate's subject; the server ends it with a newline, which the tests append.
	 */
	private static final String PAGE = "Stand-in appliance: hello, CN=Acme.0101DB.3";

	private static HttpsServer appliance;

	// ------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------

	@BeforeAll
	public static void startAppliance() throws Exception {
		appliance = ApplianceStandIn.start(443);
	} // startAppliance

	@AfterAll
	public static void stopAppliance() {
		// stop(0) closes the server at once, without waiting for open exchanges, and frees port
		// 443.
		appliance.stop(0);
	} // stopAppliance

	private static HttpsGetPage client() { // set up as the programs do, for the Admin page
		// HttpsGetPage() on this line is an ordinary initializer method, called right after new
		// and before any setter; the Admin page is not the gateway, so the server answers with
		// PAGE.
		HttpsGetPage page = new HttpsGetPage();
		page.HttpsGetPage();
		// The server requires a client certificate, so the client key must be loaded before any
		// request.
		page.retrieveClientStuff("Certs/Acme.0101DB.3.jks", PWD, "JKS");
		page.setServerHost("127.0.0.1");
		page.setServerPort(443);
		page.setServerPage("/Admin/index.php");
		return page;
	} // client

	private static String stdout(Runnable run) { // what run prints
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			System.setOut(saved);
		}
		return out.toString();
	} // stdout

	// ------------------------------------------------------------------------
	// Tests
	// ------------------------------------------------------------------------

	@Test
	public void localTestPrintsKnownCertAndPage() {
		// The verifier is captured before the run and compared by identity afterwards, so
		// replacing the default, even with an equal verifier, fails the test.
		HostnameVerifier processDefault = HttpsURLConnection.getDefaultHostnameVerifier();
		String out = stdout(() -> LocalTest.main(new String[0]));
		assertTrue(out.contains("DEBUG: known cert modulus  = "), out);
		assertTrue(out.contains(PAGE), out);
		assertSame(processDefault, HttpsURLConnection.getDefaultHostnameVerifier()); // its own connection only
	} // localTestPrintsKnownCertAndPage

	@Test
	public void pinnedServerWithOtherKeyIsRefused() throws Exception {
		HttpsGetPage page = client();
		// Pins the expected server certificate to the client's own, which cannot match the key the
		// server presents.
		page.setSrvCert(page.CertFromPKCS12("Certs/clients.p12", PWD)); // the client's, not the server's
		Path saved = Files.createTempFile("reply", ".out");
		page.setOutputFileName(saved.toString());
		// A one-element array lets the lambda hand back retrieveURL's result, since a lambda
		// cannot assign a local variable.
		String[] result = new String[1];
		String out = stdout(() -> result[0] = page.retrieveURL());
		assertNull(result[0]);
		assertTrue(out.contains("ERROR: server cert is not the one we expect. Must reject"), out);
		// The temp file starts empty, so a size of 0 shows the refusal happened before any reply
		// was written.
		assertEquals(0, Files.size(saved));
	} // pinnedServerWithOtherKeyIsRefused

	@Test
	public void pinnedServerStreamsReply() throws Exception {
		HostnameVerifier processDefault = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsGetPage page = client();
		// The test expects the certificate under alias mykey in this keystore to match the
		// server's, so pinning passes and the stream yields PAGE.
		page.retrieveServerCert("Certs/pes-appliance0.jks", PWD, "mykey");
		try (InputStream in = page.retrieveURLStream()) {
			assertEquals(PAGE + "\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// other HTTPS connections of the process keep their host name check and safe renegotiation
		assertSame(processDefault, HttpsURLConnection.getDefaultHostnameVerifier());
		// assertNotEquals lets an unset property (null) pass, as well as any value other than
		// "true".
		assertNotEquals("true", System.getProperty("sun.security.ssl.allowUnsafeRenegotiation"));
	} // pinnedServerStreamsReply

	@Test
	public void trustAllFetchesWithoutKnownCert() throws Exception {
		HttpsGetPage page = client();
		// The public field is set directly and no server certificate is loaded; the fetch is
		// expected to succeed with a warning and write the page to the output file.
		page.DoTrustAll = true;
		Path saved = Files.createTempFile("reply", ".out");
		page.setOutputFileName(saved.toString());
		String[] result = new String[1];
		String out = stdout(() -> result[0] = page.retrieveURL());
		assertEquals("OK", result[0]);
		assertTrue(out.contains("WARNING: not checking server certificate, on user request"), out);
		assertEquals(PAGE + "\n", Files.readString(saved));
	} // trustAllFetchesWithoutKnownCert

	@Test
	public void keysAndCertificatesAreLoadedAndReported() {
		HttpsGetPage page = client();
		X509Certificate clientCert = page.CertFromPKCS12("Certs/clients.p12", PWD);
		// The certificate in clients.p12 and the one under alias acme are expected to be equal,
		// which is why the server's trust store accepts this client.
		assertEquals(clientCert, page.CertFromJKS("Certs/Acme.0101DB.3.jks", PWD, "acme"));
		assertEquals("INFO: client KS alias : acme", page.dumpClientStuffInfo(false));
		// Loads the expected server certificate from one keystore and checks its reported serial
		// against the certificate under alias appliance in another, so both keystores must hold
		// certificates with the same serial.
		page.retrieveServerCert("Certs/pes-app-2009.0101FB.jks", PWD, "mykey");
		X509Certificate server = page.CertFromJKS("Certs/appliance.jks", PWD, "appliance");
		assertTrue(page.dumpSrvCertInfo(false).startsWith(
				"INFO: known server cert serial   = " + server.getSerialNumber() + "\n"));
	} // keysAndCertificatesAreLoadedAndReported

} // ApplianceTest
