package net.fennonex.security;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.X509TrustManager;

/**
 * Special SSL certificate manager; will perform a trivial cert-based
 * verification of the server certificate, comparing the public key of the 
 * received certificate against the expected public key of a given, pre-defined
 * certificate; this should hinder "man in the middle" attacks.
 */
public final class FixedCertTruster implements X509TrustManager {

	// ------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------

	private X509Certificate known_server_cert;
	private boolean DEBUG = false;

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	public void setTrustedCert(X509Certificate crt) {
		known_server_cert = crt;
	}

	public void FixedCertTruster() {
		// plain method named like the class; does nothing
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	public void checkClientTrusted(X509Certificate[] certs, String authType) {
		if (DEBUG)
			System.out.println("DEBUG: checkClientTrusted started");
	}

	public void checkServerTrusted(X509Certificate[] certs, String authType) {
		if (DEBUG)
			System.out.println("DEBUG: checkServerTrusted started");
		for (int idx = 0; idx < certs.length; idx++) {
			BigInteger sernum = certs[idx].getSerialNumber();
			if (DEBUG)
				System.out.println("DEBUG: server cert received [#" + idx
						+ "] has serial " + sernum.toString());
		}
		PublicKey srv_pubkey = certs[0].getPublicKey();
		RSAPublicKey srv_rsa_pubkey = (RSAPublicKey) srv_pubkey;
		BigInteger skexp = srv_rsa_pubkey.getPublicExponent();
		BigInteger skmod = srv_rsa_pubkey.getModulus();
		if (DEBUG) {
			System.out.println("DEBUG: server cert exponent = "
					+ skexp.toString());
			System.out.println("DEBUG: server cert modulus  = "
					+ skmod.toString());
		}
		if (srv_pubkey.equals(known_server_cert.getPublicKey())) {
			if (DEBUG)
				System.out
						.println("INFO: server cert has correct public key. We can accept it.");
			return;
		} else {
			System.out
					.println("ERROR: server cert is not the one we expect. Must reject");
			throw new IllegalArgumentException();
		}
	}

}
