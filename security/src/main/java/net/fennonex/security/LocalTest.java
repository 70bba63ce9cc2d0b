/*
 * Standalone test program that loads a server certificate from a JKS file and prints its serial
 * number and RSA exponent and modulus. It then sends an HTTPS POST with a client certificate to a
 * local server and echoes the reply line by line. The static known_server_cert is shared by main,
 * SetKnownCert and the FixedCertTruster built in main, and it must be set before the handshake,
 * when checkServerTrusted compares keys against it. Both helper loaders print a stack trace and
 * return null on any failure.
 */
package net.fennonex.security;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class LocalTest {

	/**
	 * Static so that static main and the trust manager it builds read one shared value;
	 * SetKnownCert overwrites that same value for every instance.
	 */
	private static X509Certificate known_server_cert;
	private boolean DEBUG = false;

	public void SetKnownCert(X509Certificate knownCert) {
		known_server_cert = knownCert;
	}

	/**
	 * Three separate try blocks make the printed banner show whether opening the file, loading the
	 * store or reading the entry failed, and each returns null. The entry is always read from
	 * alias "mykey", and getCertificate gives null for an absent alias, so null can also mean a
	 * missing entry.
	 */
	public static X509Certificate CertFromJKS(String certfname, String pwd) {
		FileInputStream keyStoreInputStream;
		try {
			keyStoreInputStream = new FileInputStream(certfname);
		} catch (Exception exc) {
			// we failed on opening file
			System.out
					.println("Acme: got exc in reading CRT file ---------- dump -------------");
			exc.printStackTrace();
			System.out
					.println("--------------------------------------------------------------");
			return null;
		}
		// Declared outside the try so that the extraction step below can use the loaded store.
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance("JKS");
			keyStore.load(keyStoreInputStream, pwd.toCharArray());
			keyStoreInputStream.close();
		} catch (Exception exc) {
			System.out
					.println("Acme: got exc in getting crt store ---------- dump ------------");
			exc.printStackTrace();
			System.out
					.println("--------------------------------------------------------------");
			return null;
		}
		// this is a store; let's pick the one we got
		try {
			// The cast requires an X.509 entry; any other certificate type throws
			// ClassCastException, which the catch below reports as an extraction failure.
			return (X509Certificate) keyStore
					.getCertificate("mykey");
		} catch (Exception exc) {
			System.out
					.println("Acme: got exc in extracting crt ------------- dump ------------");
			exc.printStackTrace();
			System.out
					.println("--------------------------------------------------------------");
			return null;
		}
	}

	/**
	 * Follows the same staged pattern as CertFromJKS but returns the whole store, private keys
	 * included, so it can feed the KeyManagerFactory; main checks its null result.
	 */
	public static KeyStore JKSKeyStore(String jksfname, String pwd) {
		FileInputStream keyStoreInputStream;
		try {
			keyStoreInputStream = new FileInputStream(jksfname);
		} catch (Exception exc) {
			// we failed on opening file
			System.out
					.println("Acme: got exc in reading JKS file ---------- dump -------------");
			exc.printStackTrace();
			System.out
					.println("--------------------------------------------------------------");
			return null;
		}
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(keyStoreInputStream, pwd.toCharArray());
			keyStoreInputStream.close();
			return keyStore;
		} catch (Exception exc) {
			System.out
					.println("Acme: got exc in getting key store ---------- dump ------------");
			exc.printStackTrace();
			System.out
					.println("--------------------------------------------------------------");
			return null;
		}

	}

	public static void main(String[] args) {

		System.out.println("going...");

		// force certificate (e.g. for local store)
		known_server_cert = CertFromJKS("Certs/pes-appliance0.jks", "KEYSTORE_PASSWORD");

		// examine certificate
		RSAPublicKey known_server_key = (RSAPublicKey) known_server_cert
				.getPublicKey();
		// The known certificate must carry an RSA key, or the cast above throws
		// ClassCastException; that cast sits outside the try, so main would end with the
		// exception, as it would with a null certificate.
		BigInteger cser = known_server_cert.getSerialNumber();
		BigInteger kexp = known_server_key.getPublicExponent();
		BigInteger kmod = known_server_key.getModulus();
		System.out.println("DEBUG: known cert serial   = " + cser.toString());
		System.out.println("DEBUG: known cert exponent = " + kexp.toString());
		System.out.println("DEBUG: known cert modulus  = " + kmod.toString());

		try {

			// Runs before any SSLContext is requested, so the added provider is registered by the
			// time getInstance("SSL") runs.
			System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
			Security.addProvider(new Provider());
			// Create a trust manager that will not perform any check whatsoever
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(X509Certificate[] certs,
						String authType) {
					System.out.println("INFO: checkClientTrusted started");
				}

				public void checkServerTrusted(X509Certificate[] certs,
						String authType) {
					System.out.println("INFO: checkServerTrusted started");
					for (int idx = 0; idx < certs.length; idx++) {
						BigInteger sernum = certs[idx].getSerialNumber();
						System.out.println("server cert received [#" + idx
								+ "] has serial " + sernum.toString());
					}
				}
			} };
			TrustManager[] trustKnownCert = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(X509Certificate[] certs,
						String authType) {
					System.out.println("DEBUG: checkClientTrusted started");
				}

				public void checkServerTrusted(X509Certificate[] certs,
						String authType) {
					System.out.println("DEBUG: checkServerTrusted started");
					for (int idx = 0; idx < certs.length; idx++) {
						BigInteger sernum = certs[idx].getSerialNumber();
						System.out.println("DEBUG: server cert received [#"
								+ idx + "] has serial " + sernum.toString());
					}
					PublicKey srv_pubkey = certs[0].getPublicKey();
					RSAPublicKey srv_rsa_pubkey = (RSAPublicKey) srv_pubkey;
					BigInteger skexp = srv_rsa_pubkey.getPublicExponent();
					BigInteger skmod = srv_rsa_pubkey.getModulus();
					System.out.println("DEBUG: server cert exponent = "
							+ skexp.toString());
					System.out.println("DEBUG: server cert modulus  = "
							+ skmod.toString());
					if (srv_pubkey == known_server_cert.getPublicKey()) {
						System.out
								.println("INFO: server cert has correct public key. We can accept it.");
					} else {
						System.out
								.println("ERROR: server cert is not the one we expect. Must reject");
					}
				}
			} };

			// This verifier is attached only to the one connection below, not set as the default;
			// it prints the requested and the peer host name before returning.
			HostnameVerifier hv = new HostnameVerifier() {
				@Override
				public boolean verify(String urlHostName, SSLSession session) {
					System.out.println("Warning: URL Host: " + urlHostName
							+ " vs. " + session.getPeerHost());
					return true;
				}
			};

			// This is the only trust manager passed to sc.init. It throws
			// IllegalArgumentException, failing the handshake, when the key of the server's first
			// certificate differs from that of known_server_cert.
			FixedCertTruster[] trusters_list = new FixedCertTruster[1];
			trusters_list[0] = new FixedCertTruster();
			trusters_list[0].setTrustedCert(known_server_cert);

			// load from key store
			SSLContext sc = SSLContext.getInstance("SSL");
			// create a key manager factory and intitialize it with the client
			// keystore
			KeyStore keyStore = JKSKeyStore(
					"Certs/Acme.0101DB.3.jks",
					"KEYSTORE_PASSWORD");
			
			// JKSKeyStore returns null on any failure; returning here keeps null out of
			// keyFactory.init.
			if (keyStore == null) {
				System.out.println("ERROR: could not get keystore");
				return;
			}
			KeyManagerFactory keyFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// One password both opens the store and unlocks its private keys, so the key entries
			// must use the same password as the store.
			keyFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
			
			// get the array of corresponding key managers
			KeyManager[] keyManagers = keyFactory.getKeyManagers();

			// ************* now install managers*

			sc.init(keyManagers, trusters_list, null);

			// Replaces the process-wide default factory, so every HttpsURLConnection opened
			// afterwards in this JVM uses these key and trust managers.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			// ******** now we will get some data...
			URL url = new URL("https", "127.0.0.1", 443, "/Admin/index.php");

			// build and open connection
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();
			// the host verifier above is for this connection only
			httpConn.setHostnameVerifier(hv);

			httpConn.setDoInput(true); // we want to read server response
			httpConn.setDoOutput(true); // we want to sent request data
			httpConn.setUseCaches(false); // do not look into cache
			httpConn.setRequestProperty("Content-Type", "text/xml");

			// allow user interaction (e.g. confirmation of "do you want to
			// proceed" popups)
			httpConn.setAllowUserInteraction(true);
			
			// Nothing is written to the output stream, so the POST goes out with an empty body.
			httpConn.setRequestMethod("POST");
			
			
			// finally, setup automatic "following" of redirect pages, and
			// connect
			httpConn.setInstanceFollowRedirects(true);
			// let it connect now
			httpConn.connect();

			// The reply is decoded with the platform default charset; getInputStream throws an
			// IOException on an HTTP error status, and the catch below handles it.
			BufferedReader inbuf = new BufferedReader(new InputStreamReader(
					httpConn.getInputStream()));

			String inputLine;
			while ((inputLine = inbuf.readLine()) != null)
				System.out.println(inputLine);
			inbuf.close();

		} catch (Exception e) {
			// Any failure from provider setup to reading the reply ends here; only the stack trace
			// is printed and main returns normally.
			e.printStackTrace();
		}

	}
}
