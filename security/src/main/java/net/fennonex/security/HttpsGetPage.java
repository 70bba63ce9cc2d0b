package net.fennonex.security;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Performs SSL authentication, using given server and client *.jks key stores.
 * 
 */

public class HttpsGetPage {

	// ------------------------------------------------------------------------
	// Data Members
	// ------------------------------------------------------------------------

	// certificate to be used to authenticate the server
	private X509Certificate known_server_cert;

	// file names
	private String srv_crt_jks_fname; // server cert *.jks filename
	private String client_jks_fname; // client keystore *.jks filename
	private String client_jks_pwd; // password for client keystore

	// data from URL to reach target server page
	private int srv_port; // where is server listening
	private String srv_host; // server name
	private String srv_page; // server page

	// where the client credentials are stored
	private KeyStore cli_keyStore;

	// hostname verifier, will allow replacement in order to suppress warning
	private HostnameVerifier hv;

	// where url parameters (meant for POST submit) will be stored
	private String urlPostParameters;

	// proxy parameters
	private String proxy_host;
	private int proxy_port;

	// name of file where obtained data will be saved
	private String output_file_name;

	// do we want (or do not want) to trust all certificates
	public boolean DoTrustAll;

	// debugging verbosity
	private static boolean DEBUG = false;


	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	public String dumpSrvCertInfo(boolean toOut) { // format and dump server cert info

		// examine certificate
		RSAPublicKey known_server_key = (RSAPublicKey) known_server_cert
				.getPublicKey();
		BigInteger cser = known_server_cert.getSerialNumber();
		BigInteger kexp = known_server_key.getPublicExponent();
		BigInteger kmod = known_server_key.getModulus();
		String theInfo = "";
		theInfo = theInfo + "INFO: known server cert serial   = " + cser.toString() + "\n";
		theInfo = theInfo + "INFO: known server cert exponent = " + kexp.toString() + "\n";
		theInfo = theInfo + "INFO: known server cert modulus  = " + kmod.toString();
		if (toOut) System.out.println(theInfo);
        return theInfo;
		
	} // dumpSrvCertInfo

	///////////////////////////////////////////////////////////////////////////

	public String dumpClientStuffInfo(boolean toOut) { // dump (text) client jks info

		try {
			String theInfo = "";
			Enumeration<String> cli_ks_aliases = cli_keyStore.aliases();
			while (cli_ks_aliases.hasMoreElements()) {
				theInfo = theInfo + "INFO: client KS alias : " + cli_ks_aliases.nextElement();
			}
			if (toOut) System.out.println(theInfo);
			return theInfo;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null; // in case of error
		
	} // dumpClientStuffInfo

	///////////////////////////////////////////////////////////////////////////

	public void setProxy(String phost, int pport) { // sets proxy parameters
		
		proxy_host = phost;
		proxy_port = pport;
		Properties systemProperties = System.getProperties();
		systemProperties.setProperty("http.proxyHost", proxy_host);
		systemProperties.setProperty("http.proxyPort", Integer
				.toString(proxy_port));
		systemProperties.setProperty("https.proxyHost", proxy_host);
		systemProperties.setProperty("https.proxyPort", Integer
				.toString(proxy_port));
		
	} // setProxy

	///////////////////////////////////////////////////////////////////////////

	public void setOutputFileName(String fname) { // sets the name of output file
		output_file_name = new String(fname);
	} // setOutputFileName

	///////////////////////////////////////////////////////////////////////////

	public String dumpPostParametersInfo(boolean toOut){ // dump (text) POST params
		
		try {
			if (toOut) System.out.println("INFO: POST parameters: " + urlPostParameters);
			return urlPostParameters;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null; // in case of error
		
	} // dumpPostParametersInfo

	///////////////////////////////////////////////////////////////////////////

	public void addPostParameter(String pname, String pval) { // adds one post parameter
		
		try {
			if (!"".equals(urlPostParameters)) {
				urlPostParameters += "&";
			}
			urlPostParameters += pname + "=" + URLEncoder.encode(pval, "UTF-8");
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
	} // addPostParameter

	///////////////////////////////////////////////////////////////////////////

	public void addPeSParameters(String cfg, String data) { // for use in PeS's framework
		try {
			addPostParameter("cfg",cfg);
			addPostParameter("data",data);
		} catch (Exception exc) {
			// nothing
		}
	} // addPeSParameters

	///////////////////////////////////////////////////////////////////////////
	
	public void addPeSIMGOptions(Integer PeS_IMG_MAXW, Integer PeS_IMG_MAXH, Integer Img_DPI) { 
		// for use in PeS's framework
		try {
			// only add valid values
			if (PeS_IMG_MAXW != null && PeS_IMG_MAXW > 0) { 
				addPostParameter("PeS_IMG_MAXW",PeS_IMG_MAXW.toString());
			}
			if (PeS_IMG_MAXH != null && PeS_IMG_MAXH > 0) { 
				addPostParameter("PeS_IMG_MAXH",PeS_IMG_MAXH.toString());
			}
			if (Img_DPI != null && Img_DPI > 0) { 
				addPostParameter("Img_DPI",Img_DPI.toString());
			}
		} catch (Exception exc) {
			// nothing
		}
	} // addPeSIMGOptions
	
	///////////////////////////////////////////////////////////////////////////


	public void cleanPostParameters() {
		urlPostParameters = ""; // initialize empty "post parameters" string
	} // cleanPostParameters

	///////////////////////////////////////////////////////////////////////////

	public void setSrvCert(X509Certificate datum) { // sets server cert (externally provided)
		known_server_cert = datum; 
	} // setSrvCert
	
	public void retrieveServerCert(String fname, String pwd, String alias) { 
		// gets the server cert from a given jks file
		known_server_cert = CertFromJKS(fname,pwd,alias); // we will now use a "known" cert
	} // retrieveServerCert
	
	public void setServerHost(String datum) { // sets server host name
		srv_host = datum;
	} // setServerHost

	public void setServerPort(int datum) { // sets server port
		srv_port = datum;
	} // setServerPort

	public void setServerPage(String datum) { // sets server page part of the URL
		srv_page = datum;
	} // setServerPage

	///////////////////////////////////////////////////////////////////////////
	// for use in PeS's framework
	public void setPeSParameters(String dHost, int dPort, String dCfg, String dData) {

		setServerHost(dHost); // server name
		setServerPort(dPort); // server port
		setServerPage("/cgi-bin/gateway"); // server url (short form) - for use in PeS framework
		addPeSParameters(dCfg, dData); // adds parameters needed for PeS's framework
		
	} // setPeSParameters
	
	///////////////////////////////////////////////////////////////////////////

	public void setClientKeyStore(KeyStore thestore, String pwd) { //sets the (trusted) client key store
		cli_keyStore = thestore; 
		client_jks_pwd = pwd;
	} // setClientKeyStore

	///////////////////////////////////////////////////////////////////////////

	public static KeyStore FToKeyStore(String jksfname, String pwd, String ftype) { 
		
		// loads given keystore from filesystem into a new keystore instance
		
		if (DEBUG) System.out.println("DEBUG: running JKSKeyStore vs file " + jksfname);
		try {
			FileInputStream keyStoreInputStream = new FileInputStream(jksfname);
			KeyStore theStore = KeyStore.getInstance(ftype);
			theStore.load(keyStoreInputStream, pwd.toCharArray());
			keyStoreInputStream.close();
			return theStore;
		} catch (Exception exc) {
			System.out.println("ERROR: got exc in getting key store ---------- dump ------------");
			exc.printStackTrace();
			System.out.println("----------------------------------------------------------------");
			return null;
		}

	} // FToKeyStore
	
	///////////////////////////////////////////////////////////////////////////

	public void retrieveClientStuff(String jks_fname, String pwd, String ftype) { 
	
		// gets from jks file the stuff we need
		if (DEBUG) System.out.println("DEBUG: retrieveClientStuff invoked");
		client_jks_fname = jks_fname;
		setClientKeyStore(FToKeyStore(client_jks_fname,pwd,ftype), pwd); // store client cert
		if (cli_keyStore == null) {
			System.out.println("ERROR: could not acquire keystore");
			return;
		}
		
	} // retrieveClientStuff

	///////////////////////////////////////////////////////////////////////////

	public X509Certificate CertFromJKS(String certfname, String pwd, String crtalias) {
		// extracts attached public certificate from jks keystore file; the certificate
		// to be returned is identified by alias 
		if (DEBUG)
			System.out.println("DEBUG: CertFromJKS invoked");
		try {
			FileInputStream keyStoreInputStream = new FileInputStream(certfname);
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(keyStoreInputStream, pwd.toCharArray());
			keyStoreInputStream.close();
			// this is a store; let's pick the one with requested alias...
			return (X509Certificate) keyStore.getCertificate(crtalias);
		} catch (Exception exc) {
			System.out.println("ERROR: got exc in getting crt store ---------- dump ------------");
			exc.printStackTrace();
			System.out.println("----------------------------------------------------------------");
			return null;
		}
		
	} // CertFromJKS
 
	///////////////////////////////////////////////////////////////////////////

	public X509Certificate CertFromPKCS12(String certfname, String pwd) {
		// extracts a public certificate from a PKCS12 keystore file; the first
		// certificate entry found is returned
		if (DEBUG)
			System.out.println("DEBUG: CertFromPKCS12 invoked");
		try {
			FileInputStream keyStoreInputStream = new FileInputStream(certfname);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(keyStoreInputStream, pwd.toCharArray());
			keyStoreInputStream.close();
			// this is a store; let's pick the one we got
			Enumeration<String> ks_aliases = keyStore.aliases();
			while (ks_aliases.hasMoreElements()) {
				String thisalias = ks_aliases.nextElement();
				if (keyStore.isCertificateEntry(thisalias)) {
					System.out.println("DEBUG: exploring alias " + thisalias);
					return (X509Certificate) keyStore.getCertificate(thisalias);
				}
			}
			return null;
		} catch (Exception exc) {
			System.out.println("ERROR: got exc in getting crt store ---------- dump ------------");
			exc.printStackTrace();
			System.out.println("----------------------------------------------------------------");
			return null;
		}
	} // CertFromPKCS12

	///////////////////////////////////////////////////////////////////////////

	public void HttpsGetPage() { // initializer (plain method, must be called explicitly)
		
		// builds an SSL client
		if (DEBUG) System.out.println("DEBUG: initializing class HttpsGetPage (constructor)");
		System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
		Security.addProvider(new Provider());
		this.urlPostParameters = ""; // initialize empty "post parameters" string
		DoTrustAll = false;

		// set on-the-fly host verifier. It is an instance of anon class that implements
		// HostnameVerifier interface method verify() and overrides its default behaviour
		// on this class's own connections only (see ConnInit).
		try {
			hv = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {
					if (DEBUG)
						System.out.println("WARNING: requested URL host '"
								+ urlHostName + "' vs actual '"
								+ session.getPeerHost() + "'");
					return true;
				}
			};
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
	} // HttpsGetPage


	///////////////////////////////////////////////////////////////////////////

	private HttpURLConnection ConnInit() {
		// prepares a connection to the host and returns it;
		// null is returned on failure

		try {

			// do not allow (unsafe) re-negotiation of the secure connection
			System.setProperty("sun.security.ssl.allowUnsafeRenegotiation",
					"false");

			// Create a trust manager that will either ignore certificates, or
			// verify them
			// against a known "good" certificate.

			SSLContext sc = SSLContext.getInstance("SSL");

			// create a key manager factory and initializes it with the
			// keystore
			// containing the client cert

			KeyManagerFactory keyFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyFactory.init(cli_keyStore, client_jks_pwd.toCharArray());
			KeyManager[] keyManagers = keyFactory.getKeyManagers();

			if (DoTrustAll) {
				System.out.println("WARNING: not checking server certificate, on user request");
				AllCertsTruster[] trusters_list = new AllCertsTruster[1];
				trusters_list[0] = new AllCertsTruster();
				sc.init(keyManagers, trusters_list, null);
			} else {
				// use the "smart" manager, that will check the server certificate
				// (through its public key)
				FixedCertTruster[] trusters_list = new FixedCertTruster[1];
				trusters_list[0] = new FixedCertTruster();
				trusters_list[0].setTrustedCert(known_server_cert);
				sc.init(keyManagers, trusters_list, null);
			}

			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			URL url = new URL("https", srv_host, srv_port, srv_page);
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();
			httpConn.setHostnameVerifier(hv);

			// set request "technical" flags

			httpConn.setDoInput(true); // we want to read server response
			httpConn.setDoOutput(true); // we want to sent request data
			httpConn.setUseCaches(false); // do not look into cache
			httpConn.setRequestProperty("Content-Type", "text/xml");
			httpConn.setAllowUserInteraction(true); // we want user interaction

			// set request "data" flags

			httpConn.setRequestMethod("POST");

			// add parameters
			if (!"".equals(urlPostParameters)) {
				httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				httpConn.setRequestProperty("Content-Length", Integer.toString(urlPostParameters.getBytes().length));
				DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
				wr.writeBytes(urlPostParameters); // send POST data
				wr.flush();
				wr.close();
			}

			httpConn.setInstanceFollowRedirects(true);
			httpConn.connect();

			return httpConn;

		} catch (Exception exc) {
			System.out.println("ERROR: conn init failure -stack dump follows");
			exc.printStackTrace();
		}

		return null;
	} // ConnInit

	///////////////////////////////////////////////////////////////////////////

	public String retrieveURL() { // gets data from url and saves it into filesystem
		
		
		if (DEBUG)
			System.out.println("DEBUG: retrieveURL invoked");
		try {

			HttpURLConnection httpConn = ConnInit(); // connect
			InputStream from_server = httpConn.getInputStream(); // where we get
																	// server
																	// reply

			// save reply into a file
			FileOutputStream tof = new FileOutputStream(output_file_name);
			byte[] buffer = new byte[4096];
			int bytes_read;
			while ((bytes_read = from_server.read(buffer)) != -1)
				tof.write(buffer, 0, bytes_read);
			tof.close();
			from_server.close();

			return "OK";

		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		return null;
		
	} // retrieveURL

	///////////////////////////////////////////////////////////////////////////

	public InputStream retrieveURLStream() {
		
		if (DEBUG) System.out.println("DEBUG: retrieveURL invoked");
		try {
			HttpURLConnection httpConn = ConnInit(); // connect
			InputStream from_server = httpConn.getInputStream(); // where we get server reply
			return from_server;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		return null;
	
	} // retrieveURLStream

} // HttpsGetPage
