/*
 * Answers every java.net authentication request with the same user name and password given to the
 * constructor.
 */
package net.fennonex.security;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Trivial authenticator.
 */

public class TrivialAuthenticator extends Authenticator {
	private String username, password;

	public TrivialAuthenticator(String uname, String pwd) {
		username = uname;
		password = pwd;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return (new PasswordAuthentication(username, password.toCharArray()));
	}
}
