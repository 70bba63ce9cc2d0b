/*
 * STAND-IN for com.sun.net.ssl.internal.ssl.Provider, the old JSSE provider class that the JDKs
 * used here no longer ship (outside code that can't be had). Only the member the project calls is
 * here: the public no-argument constructor. Like the JDK's class it is a provider named "SunJSSE",
 * so Security.addProvider(new Provider()) finds the running JDK's SunJSSE already installed and
 * leaves the provider list as it is.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE", "1.0", "Stand-in for the old JSSE provider class; adds no services");
	} // Provider

} // Provider
