/*
 * Checks signing, verification, enveloping, public-key encryption and hashing through both APIs.
 * Results are mixed across them: something made by name with UnionCertAppAPI is checked by DN or
 * by certificate with UnionSignAPI, and the other way round. Flag 2 is used for signatures and 1
 * for public-key encryption. Verification gives 0 on success and a negative value on failure.
 */
package com.dalrevex.dsignApi;

import static com.dalrevex.dsignApi.TestServer.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/** Signing, envelope, encryption and hash jobs of both APIs against the stand-in server. */
public class SignServicesTest {
	static final byte[] MSG = "first message".getBytes();
	static final byte[] OTHER = "second message".getBytes();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void rawSignVerifiesOnlyWithTheSameKeyAlgorithmAndMessage() {
		UnionSignAPI sign = new UnionSignAPI();
		UnionCertAppAPI app = new UnionCertAppAPI();
		// Signing returns Base64 text, and verification takes that text back.
		String byDn = sign.UnionRawSign(MSG, 2, APP1_DN);
		assertEquals(sign.getErrorMessage(), 0, sign.getErrorCode());
		assertEquals(0, sign.UnionRawVerify(MSG, byDn, APP1_DN, 2));
		String byName = app.UnionAppRawSign(OTHER, 2, "app1");
		assertEquals(0, app.UnionAppRawVerify(OTHER, byName, "app1", 2));
		String cert = app.UnionAppDownloadCert("app1");
		// A signature made by name verifies against app1's downloaded certificate, so name, DN and
		// certificate all reach the same key.
		assertEquals(0, sign.UnionRawVerifyWithCert(OTHER, byName, cert, 2));
		// A CRLF inserted into the signature text still verifies, so line breaks in the Base64 are
		// ignored.
		assertEquals(0, app.UnionAppRawVerifyWithCert(MSG, byDn.substring(0, 20) + "\r\n" + byDn.substring(20), cert, 2));

		// Each of these changes one input, the message, the key or the algorithm flag, and each
		// gives a negative result.
		assertTrue(app.UnionAppRawVerify(MSG, byName, "app1", 2) < 0);
		assertTrue(app.UnionAppRawVerify(OTHER, byName, "app2", 2) < 0);
		assertTrue(app.UnionAppRawVerify(OTHER, byName, "app1", 1) < 0);
		// An unknown DN makes signing return the empty string, not null, with -3005.
		assertEquals("", sign.UnionRawSign(MSG, 2, "CN=nobody,O=ESSC Demo,C=CN"));
		assertEquals(-3005, sign.getErrorCode());
	}

	@Test
	public void detachedSignatureGivesTheSignerAndFailsOnAnotherMessage() {
		UnionSignAPI sign = new UnionSignAPI();
		UnionCertAppAPI app = new UnionCertAppAPI();
		// The detached signature is verified with the message supplied again. The result names the
		// signer and carries its certificate in the same Base64 form that download returns.
		UnionCertInfo info = sign.UnionDetachedVerify(MSG, sign.UnionDetachedSign(MSG, APP1_DN, 2));
		assertEquals(APP1_DN, info.getSubject());
		assertEquals(app.UnionAppDownloadCert("app1"), info.getBase64Cert());
		String p7 = app.UnionAppDetachedSign(OTHER, "app2", 2);
		assertEquals(APP2_DN, app.UnionAppDetachedVerify(OTHER, p7).getSubject());
		// The same signature checked against a different message gives null and a negative code.
		assertNull(app.UnionAppDetachedVerify(MSG, p7));
		assertTrue(app.getErrorCode() < 0);
	}

	@Test
	public void attachedSignatureCarriesTheMessage() {
		UnionSignAPI sign = new UnionSignAPI();
		UnionCertAppAPI app = new UnionCertAppAPI();
		// An attached signature is verified from the signature alone, because it carries the
		// message.
		assertEquals(APP1_DN, sign.UnionAttachedVerify(sign.UnionAttachedSign(MSG, APP1_DN, 2)).getSubject());
		String p7 = app.UnionAppAttachedSign(OTHER, "app2", 2);
		assertEquals(ca.getSubjectX500Principal().getName(), app.UnionAppAttachedVerify(p7).getIssuer_subject());
		// The message embedded in the signature comes back as the original bytes.
		assertArrayEquals(OTHER, app.UnionAttachedVerifyAndGetOrgData(p7));
	}

	@Test
	public void envelopeOpensOnlyWithTheRecipientKey() {
		UnionSignAPI sign = new UnionSignAPI();
		UnionCertAppAPI app = new UnionCertAppAPI();
		String cert = app.UnionAppDownloadCert("app2");
		// An envelope made from a downloaded certificate opens with its owner's key, whether the
		// owner is addressed by name or by DN.
		assertArrayEquals(MSG, app.UnionAppDeEnvelopedMessage(app.UnionAppEnvelopedMessageWithCert(MSG, cert), "app2"));
		assertArrayEquals(OTHER, sign.UnionDeEnvelopedMessage(sign.UnionEnvelopedMessageWithCert(OTHER, cert), APP2_DN));
		assertArrayEquals(MSG, sign.UnionDeEnvelopedMessage(sign.UnionEnvelopedMessage(MSG, APP2_DN), APP2_DN));
		String envelope = app.UnionAppEnvelopedMessage(OTHER, "app2");
		assertArrayEquals(OTHER, app.UnionAppDeEnvelopedMessage(envelope, "app2"));
		// Opening app2's envelope with app1's key gives null.
		assertNull(app.UnionAppDeEnvelopedMessage(envelope, "app1"));
		assertTrue(app.getErrorCode() < 0);
	}

	@Test
	public void publicKeyEncryptionOpensWithThePrivateKey() {
		UnionCertAppAPI app = new UnionCertAppAPI();
		// Flag 1 is used on both sides, and the ciphertext is raw bytes, not Base64.
		byte[] byName = app.UnionAppPKEncrypt(MSG, "app1", 1);
		assertArrayEquals(MSG, app.UnionAppVKDecrypt(byName, "app1", 1));
		byte[] byCert = app.UnionAppEncryptWithCert(OTHER, app.UnionAppDownloadCert("app1"), 1);
		assertArrayEquals(OTHER, app.UnionAppVKDecrypt(byCert, "app1", 1));
		assertNull(app.UnionAppVKDecrypt(byName, "app2", 1));
		assertTrue(app.getErrorCode() < 0);
	}

	@Test
	public void fileAndLargePackageHashesEqualTheLocalDigest() throws Exception {
		byte[] data = new byte[3000];
		new Random(7).nextBytes(data);
		File file = File.createTempFile("essc", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		// The expected value is SHA-256 computed locally, so flag 2 on both hash calls selects
		// SHA-256.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		UnionCertAppAPI app = new UnionCertAppAPI();
		assertArrayEquals(digest, app.UnionCalFileHash(file.getPath(), 2));
		// The large-package hash takes an explicit length, here all 3000 bytes.
		assertArrayEquals(digest, app.UnionCalLargePackageHash(data, data.length, 2));
	}
}
