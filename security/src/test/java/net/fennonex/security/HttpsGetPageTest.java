/*
 * Exercises HttpsGetPage's POST-parameter building and proxy setup without opening a connection.
 * Parameters are added, read back as one form-encoded string, cleared and added again, and the
 * proxy is checked through the JVM's default ProxySelector.
 */
package net.fennonex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * HttpsGetPage rules that need no server.
 */
public class HttpsGetPageTest {

	// ------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------

	private static HttpsGetPage initialized() {
		HttpsGetPage page = new HttpsGetPage();
		// HttpsGetPage() is a void method named like the class, not the constructor, so it runs
		// only when called.
		page.HttpsGetPage(); // the initializer, called first as Main does
		return page;
	} // initialized

	// ------------------------------------------------------------------------
	// Tests
	// ------------------------------------------------------------------------

	@Test
	public void postParametersAreEncodedJoinedFilteredAndCleaned() {
		HttpsGetPage page = initialized();
		// Form encoding turns the space into + and turns +, / and = into %2B, %2F and %3D, as the
		// expected string shows.
		page.addPeSParameters("cfg 1", "a+b/c=");
		// The expected string keeps only the values given: the null height and DPI 0 here, and
		// width -1 below, are left out.
		page.addPeSIMGOptions(640, null, 0);
		page.addPeSIMGOptions(-1, 480, 300);
		assertEquals("cfg=cfg+1&data=a%2Bb%2Fc%3D&PeS_IMG_MAXW=640&PeS_IMG_MAXH=480&Img_DPI=300",
				page.dumpPostParametersInfo(false));
		page.cleanPostParameters();
		assertEquals("", page.dumpPostParametersInfo(false));
		// After cleaning, parameters can be added again to an empty list.
		page.addPostParameter("x", "1");
		assertEquals("x=1", page.dumpPostParametersInfo(true));
	} // postParametersAreEncodedJoinedFilteredAndCleaned

	@Test
	public void proxyIsUsedForHttpsRequests() {
		try {
			// For https URIs the default ProxySelector reads the https.proxyHost and
			// https.proxyPort properties, so this passes only if setProxy sets them; select opens
			// no connection.
			initialized().setProxy("proxy.example", 3128);
			List<Proxy> proxies = ProxySelector.getDefault()
					.select(URI.create("https://appliance.example/cgi-bin/gateway"));
			assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
			InetSocketAddress address = (InetSocketAddress) proxies.get(0).address();
			assertEquals("proxy.example:3128", address.getHostString() + ":" + address.getPort());
		} finally {
			// All four proxy properties are cleared so that later tests in the same JVM connect
			// directly.
			for (String property : new String[] { "http.proxyHost", "http.proxyPort",
					"https.proxyHost", "https.proxyPort" }) {
				System.clearProperty(property);
			}
		}
	} // proxyIsUsedForHttpsRequests

} // HttpsGetPageTest
