package net.fennonex.security;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Special SSL certificate manager; will NOT perform any cert-based
 * verification of certificates; might be useful in performing some trivial
 * tests (but use at your own risk) 
 */

public final class AllCertsTruster implements X509TrustManager {

	// ------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------

	private boolean DEBUG = false;

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	public void AllCertsTruster() {
		// plain method named like the class; does nothing
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	public void checkClientTrusted(X509Certificate[] certs, String authType) {
		return;
	}

	public void checkServerTrusted(X509Certificate[] certs, String authType) {
		if (DEBUG)
			System.out.println("INFO: checkServerTrusted started");
		for (int idx = 0; idx < certs.length; idx++) {
			BigInteger sernum = certs[idx].getSerialNumber();
			if (DEBUG)
				System.out.println("server cert received [#" + idx
						+ "] has serial " + sernum.toString());
		}
	}

}
