/*
 * start builds the CA key, key store and server only on its first call, under the class lock, but
 * points both client APIs at that server on every call. issue reads caKey and ca, so start must
 * run before it, or ca is null and it throws.
 */
package com.dalrevex.dsignApi;

import essc.EsscServer;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import org.bouncycastle.util.encoders.Base64;

/**
 * Starts the stand-in ESSC server once, in-process on a free port, with a key store of its own:
 * a trusted CA and the keys app1 and app2 that it signed.
 */
class TestServer {
	static final String APP1_DN = "CN=app1,O=ESSC Demo,C=CN";
	static final String APP2_DN = "CN=app2,O=ESSC Demo,C=CN";
	/**
	 * The long literal keeps daysFrom * DAY from overflowing int: 30 days is 2,592,000,000 ms,
	 * which is more than an int holds.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	static KeyPair caKey;
	static X509Certificate ca;
	static EsscServer server;

	static synchronized void start() throws Exception {
		if (server == null) {
			char[] password = "123456".toCharArray();
			caKey = EsscServer.rsa();
			KeyStore ks = EsscServer.demo(caKey, password);
			ca = (X509Certificate) ks.getCertificate("ca");
			// Port 0 lets the system pick a free port, and getPort then reports it.
			server = new EsscServer(ks, password, 0);
		}
		UnionSignAPI.init("127.0.0.1", server.getPort());
		UnionCertAppAPI.init("127.0.0.1", server.getPort());
	}

	/** A certificate valid from daysFrom to daysTo (from now), signed by the test CA or by a CA the server does not know. */
	static X509Certificate issue(String cn, int daysFrom, int daysTo, boolean unknownCa) throws Exception {
		// The unknown issuer is a fresh key named outside the key store, so the server has no
		// trusted certificate for it.
		KeyPair issuer = unknownCa ? EsscServer.rsa() : caKey;
		String issuerName = unknownCa ? "CN=Unknown CA" : ca.getSubjectX500Principal().getName();
		long now = System.currentTimeMillis();
		return EsscServer.issue("CN=" + cn + ",O=ESSC Demo,C=CN", EsscServer.rsa().getPublic(), issuerName, issuer.getPrivate(),
				now + daysFrom * DAY, now + daysTo * DAY);
	}

	static String text(X509Certificate c) throws Exception {
		// The text is Base64 of the DER with no PEM headers.
		return new String(Base64.encode(c.getEncoded()));
	}
}
