/*
 * Checks that a TrivialAuthenticator installed as the process-wide default answers a proxy request
 * with the user name and password it was built with.
 */
package net.fennonex.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.junit.jupiter.api.Test;

public class TrivialAuthenticatorTest {

	@Test
	public void installedAuthenticatorAnswersWithItsCredentials() {
		Authenticator.setDefault(new TrivialAuthenticator("proxyuser", "secret"));
		try {
			PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(
					"proxy.example", null, 3128, "http", "realm", "basic");
			assertEquals("proxyuser", auth.getUserName());
			assertArrayEquals("secret".toCharArray(), auth.getPassword());
		} finally {
			// Resetting the default keeps later tests in the same JVM from receiving these
			// credentials.
			Authenticator.setDefault(null);
		}
	} // installedAuthenticatorAnswersWithItsCredentials

} // TrivialAuthenticatorTest
