/*
 * Exercises the certificate services of UnionCertAppAPI, which addresses certificates by
 * application name, and UnionSignAPI, which addresses them by subject DN, against the server that
 * TestServer.start brings up before the class runs. The tests use certificates the server already
 * holds under app1 and app2, and others made with issue. One test uploads a certificate through
 * one API and deletes it through the other, so both APIs see the same store.
 */
package com.dalrevex.dsignApi;

import static com.dalrevex.dsignApi.TestServer.*;
import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** Certificate jobs of both APIs against the stand-in server. */
public class CertServicesTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void uploadExistsDownloadDeleteByName() throws Exception {
		UnionCertAppAPI api = new UnionCertAppAPI();
		// Download later returns exactly this text, so the two strings can be compared without
		// normalising.
		String cert = text(issue("byname", -1, 1, false));
		assertEquals(0, api.UnionAppUpLoadCert("byname", cert));
		// A repeat upload under a taken name gives 1, not an error code.
		assertEquals(1, api.UnionAppUpLoadCert("byname", cert));
		assertEquals(1, api.UnionAppIsCertExist("byname"));
		assertEquals(cert, api.UnionAppDownloadCert("byname"));
		assertEquals(0, api.UnionAppDeleteCert("byname"));
		assertEquals(0, api.UnionAppIsCertExist("byname"));
		// After deletion the lookup behaves like an unknown name: null with -3005.
		assertNull(api.UnionAppDownloadCert("byname"));
		assertEquals(-3005, api.getErrorCode());
	}

	@Test
	public void uploadExistsDownloadDeleteByDN() throws Exception {
		UnionSignAPI api = new UnionSignAPI();
		X509Certificate c = issue("bydn", -1, 1, false);
		// The DN comes from the certificate itself, so it matches what the server records on an
		// upload that carries no name.
		String dn = c.getSubjectX500Principal().getName();
		// The upload is PEM with MIME line breaks and CRLF, yet download returns the form text
		// gives, not the PEM that was sent.
		String pem = "-----BEGIN CERTIFICATE-----\r\n" + java.util.Base64.getMimeEncoder().encodeToString(c.getEncoded())
				+ "\r\n-----END CERTIFICATE-----\r\n";
		assertEquals(0, api.UnionUpLoadCert(pem));
		assertEquals(1, api.UnionUpLoadCert(pem));
		assertEquals(1, api.UnionIsCertExist(dn));
		assertEquals(text(c), api.UnionDownloadCert(dn));
		// Deleting by DN through the other API removes what UnionSignAPI uploaded.
		assertEquals(0, new UnionCertAppAPI().UnionDeleteCertByDN(dn));
		assertEquals(0, api.UnionIsCertExist(dn));
	}

	@Test
	public void decodeGivesTheCertificateFields() throws Exception {
		String cert = new UnionCertAppAPI().UnionAppDownloadCert("app1");
		UnionSignAPI api = new UnionSignAPI();
		UnionCertInfo info = api.UnionDecodeCert(cert);
		// The error message is the assertion text, so a failure shows why decode returned null.
		assertNotNull(api.getErrorMessage(), info);
		assertEquals(APP1_DN, info.getSubject());
		assertEquals(ca.getSubjectX500Principal().getName(), info.getIssuer_subject());
		assertEquals("RSA", info.getAlg_id());
		// Fourteen characters is the yyyyMMddHHmmss length, one more than the 13-character UTCTime
		// form.
		assertEquals(14, info.getStart_time().length());
		assertNotNull(info.getPk());
		// Both APIs decode the same certificate to the same serial number.
		assertEquals(info.getSer_number(), new UnionCertAppAPI().UnionAppDecodeCert(cert).getSer_number());

		// Valid Base64 that is not a certificate gives null and a negative code rather than an
		// exception.
		assertNull(api.UnionDecodeCert("bm90IGEgY2VydGlmaWNhdGU="));
		assertTrue(api.getErrorCode() < 0);
	}

	@Test
	public void verifyChecksValidityAndTrustedIssuer() throws Exception {
		UnionCertAppAPI app = new UnionCertAppAPI();
		UnionSignAPI sign = new UnionSignAPI();
		assertEquals(0, app.UnionAppVerifyCert("app1"));
		assertEquals(0, sign.UnionVerifyCert(APP2_DN));
		assertTrue(app.UnionAppVerifyCertC(text(issue("expired", -2, -1, false))) < 0);
		// issue's last argument is true only for the certificate that both the trusted-issuer and
		// the chain checks refuse. Only a negative result is asserted, not a specific code.
		assertTrue(sign.UnionVerifyCertC(text(issue("stranger", -1, 1, true))) < 0);
	}

	@Test
	public void chainEndsAtTrustedCaOrNot() throws Exception {
		assertEquals(0, new UnionCertAppAPI().UnionAppCheckCertChain("app1"));
		assertEquals(0, new UnionSignAPI().UnionCheckCertChain(APP1_DN));
		String stranger = text(issue("stranger", -1, 1, true));
		// An untrusted chain gives exactly -1 from both APIs. The C variants take certificate text
		// instead of a name or DN.
		assertEquals(-1, new UnionCertAppAPI().UnionAppCheckCertChainC(stranger));
		assertEquals(-1, new UnionSignAPI().UnionCheckCertChainC(stranger));
	}

	@Test
	public void crlListsRevokedCertificateUntilDeleted() throws Exception {
		UnionCertAppAPI app = new UnionCertAppAPI();
		UnionSignAPI sign = new UnionSignAPI();
		X509Certificate revoked = issue("revoked", -1, 1, false);
		// With no CRL uploaded yet, the fresh certificate counts as not revoked.
		assertEquals(0, app.UnionAppCheckCertCRLC(text(revoked)));

		X509v2CRLBuilder crl = new JcaX509v2CRLBuilder(ca, new Date());
		crl.addCRLEntry(revoked.getSerialNumber(), new Date(), 1);
		// The extra entry with serial 1 means the list holds more than the one certificate under
		// test.
		crl.addCRLEntry(BigInteger.ONE, new Date(), 1);
		File file = File.createTempFile("essc", ".crl");
		file.deleteOnExit();
		// The list is signed with caKey's private key using SHA256withRSA and written as DER bytes
		// to the temporary file that UnionUploadCrlFile then reads by path.
		Files.write(file.toPath(), crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded());
		assertEquals(0, app.UnionUploadCrlFile(file.getPath()));

		// A listed certificate gives 1, while app1, which is not listed, still gives 0 by name and
		// by DN.
		assertEquals(1, sign.UnionCheckCertCRLC(text(revoked)));
		assertEquals(0, app.UnionAppCheckCertCRL("app1"));
		assertEquals(0, sign.UnionCheckCertCRL(APP1_DN));
		assertEquals(0, app.UnionDeleteCRL());
		// Once the list is deleted the same certificate checks as 0 again, so the check reads the
		// list currently stored.
		assertEquals(0, app.UnionAppCheckCertCRLC(text(revoked)));
	}

	@Test
	public void emptyArgumentOrUnknownName() throws Exception {
		UnionCertAppAPI app = new UnionCertAppAPI();
		// Empty input gives -1 with a parameter error, while a well-formed name the server does
		// not know gives -3005, so callers can tell the two cases apart.
		assertEquals(-1, app.UnionAppIsCertExist(""));
		assertTrue(app.getErrorMessage().contains("parameter error"));
		UnionSignAPI sign = new UnionSignAPI();
		assertNull(sign.UnionDownloadCert(""));
		assertEquals(-1, sign.getErrorCode());
		assertEquals(-3005, sign.UnionVerifyCert("CN=nobody,O=ESSC Demo,C=CN"));
		assertEquals(-3005, app.UnionAppDeleteCert("nobody"));
	}
}
