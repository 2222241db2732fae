/*
 * Stand-in for the ESSC signing server, for the tests and the example: not the real server.
 * It speaks the library's wire format (Config, EsscFldTagDef) on 127.0.0.1, one thread per
 * connection and many requests per connection, and does each service's work with BouncyCastle
 * on the keys of a PKCS#12 key store.
 *
 * Key store: each private-key entry is a key the server holds; its alias is the application
 * name (conBankCode), its certificate's subject the DN (conCertDN). Trusted-certificate entries
 * are the CA certificates that the certificate checks trust. Certificates uploaded with 870 and
 * CRLs loaded with 625 are held in memory only.
 *
 * conHsmFldAlgID: 1 = SHA-1, 2 = SHA-256, 3 = SHA-512, the digest of signatures (with RSA) and
 * hashes; for 984/985 it is the fillMode: 0 = no padding, 1 = PKCS#1 v1.5.
 * Error codes: -3005 unknown name, -3010 bad input, -3020 a check failed.
 *
 * Start: java essc.EsscServer [port [keystore [password]]] (defaults 8001,
 * target/essc-demo.p12, 123456); a missing key store is made with a demo CA ("ca") and the keys
 * app1 and app2 that it signed.
 */
package essc;

import static com.dalrevex.dsignApi.EsscFldTagDef.*;

import com.dalrevex.dsignApi.Config;
import com.dalrevex.dsignApi.UnionErrCode;
import com.dalrevex.dsignApi.UnionStr;
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class EsscServer implements Closeable {
	static final int ERR_NAME = UnionErrCode.errCodeEsscMDL_FldNotExists, ERR_INPUT = -3010, ERR_CHECK = -3020;
	static final String[] DIGESTS = { null, "SHA1", "SHA256", "SHA512" };
	static final String[] PADDINGS = { "NoPadding", "PKCS1Padding" };

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private final Map<String, PrivateKey> keys = new HashMap<>();
	private final Map<String, X509Certificate> certs = new LinkedHashMap<>(); // name -> certificate
	private final List<X509Certificate> trusted = new ArrayList<>();
	private final List<X509CRL> crls = new ArrayList<>();
	private final ServerSocket server;

	/** A failed service, answered with its error code. */
	static class Fail extends Exception {
		final int code;

		Fail(int code) {
			this.code = code;
		}
	}

	public EsscServer(KeyStore ks, char[] password, int port) throws Exception {
		for (String alias : Collections.list(ks.aliases())) {
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			if (ks.isKeyEntry(alias)) {
				keys.put(alias, (PrivateKey) ks.getKey(alias, password));
				certs.put(alias, cert);
			} else {
				trusted.add(cert);
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "essc-accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (true) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "essc-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			int head = Config.API_ID_LEN + Config.MESSHEAD_LEN_LEN + Config.SVR_CODE_LEN + 1;
			byte[] lenHead = new byte[Config.ALL_LEN_LEN];
			while (true) {
				try {
					in.readFully(lenHead);
				} catch (EOFException e) {
					return; // the client closed the connection
				}
				byte[] req = new byte[Integer.parseInt(new String(lenHead))];
				in.readFully(req);
				String code = new String(req, Config.SVR_CODE_BEGIN, Config.SVR_CODE_LEN);
				byte[] p = Arrays.copyOfRange(req, head, req.length);
				byte[] body = null;
				if (code.equals("625") || code.equals("889")) { // a file or large package follows
					byte[] size = fld(p, conEsscFldResID);
					body = new byte[getLenOfFld(size, 0, size.length)];
					in.readFully(body);
				}
				Reply reply = new Reply();
				int err = 0;
				try {
					service(code, p, body, reply);
				} catch (Fail e) {
					err = e.code;
				} catch (Exception e) {
					err = ERR_INPUT;
				}
				ByteArrayOutputStream res = new ByteArrayOutputStream();
				res.write(req, 0, head - 1); // API id, message id and service code echoed
				res.write('0');
				res.write(printCStyle(Config.ERRCODE_LEN, err).getBytes());
				if (err == 0)
					res.write(reply.pkg());
				out.write(UnionStr.bytescat(res.toByteArray(), printCStyle(Config.ALL_LEN_LEN, res.size()).getBytes()));
				out.flush();
			}
		} catch (Exception e) {
			// a broken connection ends its thread
		}
	}

	/** The reply package, in the library's layout. */
	static class Reply {
		byte[] buf = new byte[0];
		int num = 0;

		void put(int tag, byte[] value) {
			buf = UnionStr.bytescat(buf, UnionBitPutFldIntoStr(tag, value, value.length));
			num++;
		}

		void put(int tag, String value) {
			put(tag, value.getBytes());
		}

		byte[] pkg() {
			return UnionStr.bytescat(buf, printCStyle(FLD_NUM_LEN, num).getBytes());
		}
	}

	private synchronized void service(String code, byte[] p, byte[] body, Reply r) throws Exception {
		switch (code) {
		case "870": { // upload
			X509Certificate c = parseCert(fld(p, conCertData));
			String name = text(p, conBankCode);
			boolean held = name != null ? c.equals(certs.get(name)) : certs.containsValue(c);
			if (!held)
				certs.put(name != null ? name : c.getSubjectX500Principal().getName(), c);
			r.put(conFlag, held ? "1" : "0");
			break;
		}
		case "877": { // exists
			boolean held = true;
			try {
				name(p, false);
			} catch (Fail e) {
				held = false;
			}
			r.put(conFlag, held ? "1" : "0");
			break;
		}
		case "873": // download
			r.put(conCERTINFOcert, cert(p).getEncoded());
			break;
		case "888": // delete
			certs.remove(name(p, false));
			break;
		case "898": { // decode
			X509Certificate c = cert(p);
			certFields(c, r);
			r.put(conHsmFlducPublicKey, Hex.toHexString(c.getPublicKey().getEncoded()).toUpperCase());
			Object curve = new X509CertificateHolder(c.getEncoded()).getSubjectPublicKeyInfo().getAlgorithm().getParameters();
			r.put(conHsmFldAlgID2, GMObjectIdentifiers.sm2p256v1.equals(curve) ? "1" : "0");
			break;
		}
		case "876": { // verify: in its validity period and signed by a trusted certificate
			X509Certificate c = cert(p);
			String flag = "0";
			try {
				c.checkValidity();
			} catch (CertificateException e) {
				flag = "-1";
			}
			if (flag.equals("0") && !signedByTrusted(c))
				flag = "-2";
			r.put(conFlag, flag);
			break;
		}
		case "879": // chain
			r.put(conFlag, chained(cert(p), certs.size()) ? "1" : "0");
			break;
		case "878": { // revoked by a loaded CRL of its issuer
			X509Certificate c = cert(p);
			boolean revoked = false;
			for (X509CRL crl : crls)
				revoked |= crl.getIssuerX500Principal().equals(c.getIssuerX500Principal()) && crl.isRevoked(c);
			r.put(conFlag, revoked ? "1" : "0");
			break;
		}
		case "625": { // upload CRL, signed by a trusted certificate
			X509CRL crl = (X509CRL) factory().generateCRL(new ByteArrayInputStream(body));
			boolean signed = false;
			for (X509Certificate t : trusted)
				signed |= t.getSubjectX500Principal().equals(crl.getIssuerX500Principal()) && verifies(crl, t);
			if (!signed)
				throw new Fail(ERR_CHECK);
			crls.add(crl);
			break;
		}
		case "626": // delete CRLs
			crls.clear();
			break;
		case "880": { // raw sign
			Signature s = Signature.getInstance(digest(p) + "withRSA", "BC");
			s.initSign(keys.get(name(p, true)));
			s.update(fld(p, conEsscFldPlainData));
			r.put(conEsscFldSign, s.sign());
			break;
		}
		case "881": { // raw verify
			Signature s = Signature.getInstance(digest(p) + "withRSA", "BC");
			s.initVerify(cert(p).getPublicKey());
			s.update(fld(p, conEsscFldPlainData));
			if (!s.verify(fld(p, conEsscFldSign)))
				throw new Fail(ERR_CHECK);
			break;
		}
		case "882": // PKCS#7 detached sign
		case "894": { // PKCS#7 attached sign
			String name = name(p, true);
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
					.build(new JcaContentSignerBuilder(digest(p) + "withRSA").setProvider("BC").build(keys.get(name)), certs.get(name)));
			g.addCertificates(new JcaCertStore(Collections.singletonList(certs.get(name))));
			r.put(conEsscFldSign, g.generate(new CMSProcessableByteArray(fld(p, conEsscFldPlainData)), code.equals("894")).getEncoded("DER"));
			break;
		}
		case "883": // PKCS#7 detached verify
			verifySigned(new CMSSignedData(new CMSProcessableByteArray(fld(p, conEsscFldPlainData)), fld(p, conEsscFldSign)), r);
			break;
		case "895": { // PKCS#7 attached verify
			CMSSignedData signed = new CMSSignedData(fld(p, conEsscFldSign));
			verifySigned(signed, r);
			r.put(conEsscFldPlainData, (byte[]) signed.getSignedContent().getContent());
			break;
		}
		case "896": { // envelope, as Base64 text
			CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
			g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert(p)).setProvider("BC"));
			CMSEnvelopedData env = g.generate(new CMSProcessableByteArray(fld(p, conEsscFldPlainData)),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build());
			r.put(conEsscFldCiperData, Base64.encode(env.toASN1Structure().getEncoded("DER")));
			break;
		}
		case "897": { // open envelope
			String name = name(p, true);
			CMSEnvelopedData env = new CMSEnvelopedData(Base64.decode(fld(p, conEsscFldCiperData)));
			RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId(certs.get(name)));
			if (ri == null)
				throw new Fail(ERR_CHECK);
			r.put(conEsscFldPlainData, ri.getContent(new JceKeyTransEnvelopedRecipient(keys.get(name)).setProvider("BC")));
			break;
		}
		case "984": // public-key encrypt
			r.put(conEsscFldCiperData, rsa(Cipher.ENCRYPT_MODE, cert(p).getPublicKey(), p, fld(p, conEsscFldPlainData)));
			break;
		case "985": // private-key decrypt
			r.put(conEsscFldPlainData, rsa(Cipher.DECRYPT_MODE, keys.get(name(p, true)), p, fld(p, conEsscFldCiperData)));
			break;
		case "889": // hash of the body
			r.put(conEsscFldHashDegist, MessageDigest.getInstance(digest(p), "BC").digest(body));
			break;
		default:
			throw new Fail(ERR_INPUT);
		}
	}

	static byte[] fld(byte[] p, int tag) {
		return UnionReadSpecFldFromBytes(p, p.length, tag);
	}

	static String text(byte[] p, int tag) {
		byte[] v = fld(p, tag);
		return v == null ? null : new String(v);
	}

	/** The held name that conBankCode or conCertDN points at; with withKey, one the server has a key for. */
	private String name(byte[] p, boolean withKey) throws Fail {
		String name = text(p, conBankCode);
		String dn = text(p, conCertDN);
		for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
			boolean match = name != null ? e.getKey().equals(name)
					: dn != null && e.getValue().getSubjectX500Principal().equals(new X500Principal(dn));
			if (match && (!withKey || keys.containsKey(e.getKey())))
				return e.getKey();
		}
		throw new Fail(ERR_NAME);
	}

	/** The certificate sent in conCertData, or the one held under the name or DN. */
	private X509Certificate cert(byte[] p) throws Exception {
		byte[] data = fld(p, conCertData);
		return data != null ? parseCert(data) : certs.get(name(p, false));
	}

	static CertificateFactory factory() throws Exception {
		return CertificateFactory.getInstance("X.509", "BC");
	}

	/** Certificate text: Base64 of the DER, PEM headers and line breaks allowed. */
	static X509Certificate parseCert(byte[] text) throws Exception {
		String b64 = new String(text).replaceAll("-----[^-]*-----|\\s", "");
		return (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(Base64.decode(b64)));
	}

	static String digest(byte[] p) throws Fail {
		int alg = Integer.parseInt(text(p, conHsmFldAlgID));
		if (alg < 1 || alg >= DIGESTS.length)
			throw new Fail(ERR_INPUT);
		return DIGESTS[alg];
	}

	static byte[] rsa(int mode, Key key, byte[] p, byte[] data) throws Exception {
		int fillMode = Integer.parseInt(text(p, conHsmFldAlgID));
		if (fillMode < 0 || fillMode >= PADDINGS.length)
			throw new Fail(ERR_INPUT);
		Cipher c = Cipher.getInstance("RSA/NONE/" + PADDINGS[fillMode], "BC");
		c.init(mode, key);
		return c.doFinal(data);
	}

	static boolean verifies(Object signed, X509Certificate by) {
		try {
			if (signed instanceof X509CRL)
				((X509CRL) signed).verify(by.getPublicKey(), "BC");
			else
				((X509Certificate) signed).verify(by.getPublicKey(), "BC");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean signedBy(X509Certificate c, X509Certificate by) {
		return c.getIssuerX500Principal().equals(by.getSubjectX500Principal()) && verifies(c, by);
	}

	private boolean signedByTrusted(X509Certificate c) {
		for (X509Certificate t : trusted)
			if (signedBy(c, t))
				return true;
		return false;
	}

	/** Whether c's issuer chain, through held certificates, ends at a trusted one. */
	private boolean chained(X509Certificate c, int depth) {
		if (signedByTrusted(c))
			return true;
		for (X509Certificate h : certs.values())
			if (depth > 0 && !h.equals(c) && signedBy(c, h) && chained(h, depth - 1))
				return true;
		return false;
	}

	private void verifySigned(CMSSignedData signed, Reply r) throws Exception {
		SignerInformation si = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder h = (X509CertificateHolder) signed.getCertificates().getMatches(si.getSID()).iterator().next();
		boolean ok;
		try {
			ok = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(h));
		} catch (CMSException e) {
			ok = false;
		}
		if (!ok)
			throw new Fail(ERR_CHECK);
		certFields(new JcaX509CertificateConverter().setProvider("BC").getCertificate(h), r);
	}

	static void certFields(X509Certificate c, Reply r) throws Exception {
		SimpleDateFormat beijing = new SimpleDateFormat("yyyyMMddHHmmss");
		beijing.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		r.put(conCERTINFOsubject, c.getSubjectX500Principal().getName());
		r.put(conCERTINFOserialNumber, c.getSerialNumber().toString(16).toUpperCase());
		r.put(conCERTINFOissuer, c.getIssuerX500Principal().getName());
		r.put(conCERTINFOnotBefore, beijing.format(c.getNotBefore()));
		r.put(conCERTINFOnotAfter, beijing.format(c.getNotAfter()));
		r.put(conCERTINFOcert, c.getEncoded());
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** A certificate for subject's key, signed by issuerKey in issuer's name, valid between the two times. */
	public static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey issuerKey, long notBefore, long notAfter)
			throws Exception {
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(new X500Principal(issuer),
				new BigInteger(64, new SecureRandom()), new Date(notBefore), new Date(notAfter), new X500Principal(subject), key)
						.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(issuerKey)));
	}

	/** A key store with the CA of caKey as "ca" (trusted) and the keys app1 and app2 that it signed. */
	public static KeyStore demo(KeyPair caKey, char[] password) throws Exception {
		long now = System.currentTimeMillis(), year = 365L * 24 * 3600 * 1000;
		String caName = "CN=ESSC Demo CA,O=ESSC Demo,C=CN";
		X509Certificate ca = issue(caName, caKey.getPublic(), caName, caKey.getPrivate(), now - 3600000, now + 10 * year);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("ca", ca);
		for (String app : new String[] { "app1", "app2" }) {
			KeyPair kp = rsa();
			X509Certificate c = issue("CN=" + app + ",O=ESSC Demo,C=CN", kp.getPublic(), caName, caKey.getPrivate(), now - 3600000, now + year);
			ks.setKeyEntry(app, kp.getPrivate(), password, new Certificate[] { c, ca });
		}
		return ks;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8001;
		File file = new File(args.length > 1 ? args[1] : "target/essc-demo.p12");
		char[] password = (args.length > 2 ? args[2] : "123456").toCharArray();
		KeyStore ks;
		if (file.exists()) {
			ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, password);
			}
		} else {
			ks = demo(rsa(), password);
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				ks.store(out, password);
			}
			System.out.println("made demo key store " + file);
		}
		EsscServer s = new EsscServer(ks, password, port);
		System.out.println("ESSC stand-in on 127.0.0.1:" + s.getPort() + ", keys " + s.keys.keySet() + ", trusted " + s.trusted.size());
		Thread.currentThread().join();
	}
}
