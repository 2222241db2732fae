/*
 * Round-trips PBankGRJZ records through the file-based and the in-memory APIs. Encryption takes
 * the names app2 and app1, a version, an organization code, server info and a 14-digit time.
 * Decryption with the same two names in the same order gives back those fields and the content.
 * Passing a folder or an unwritable path fails with -1.
 */
package com.dalrevex.dsignApi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/** Signed and enveloped PBankGRJZ records against the stand-in server. */
public class PBankGRJZTest {
	static final byte[] ORG = "ORG001".getBytes();
	static final byte[] SERVER = "server-01".getBytes();
	static final byte[] TIME = "20241215163000".getBytes();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void fileOfOverOneMegabyteRoundTrips() throws Exception {
		// A fixed seed keeps the 1,228,800-byte payload identical on every run.
		byte[] data = new byte[1200 * 1024];
		new Random(3).nextBytes(data);
		// Encryption writes the record file and decryption reads it back, writing the opened
		// content to out. All three temporary files are removed at exit.
		File in = File.createTempFile("grjz", ".zip"), record = File.createTempFile("grjz", ".der"), out = File.createTempFile("grjz", ".out");
		in.deleteOnExit();
		record.deleteOnExit();
		out.deleteOnExit();
		Files.write(in.toPath(), data);

		UnionCertAppAPI api = new UnionCertAppAPI();
		assertEquals(api.getErrorMessage(), 0,
				api.UnionEncryptDataForPBankGRJZASN1("app2", "app1", 1, ORG, SERVER, TIME, in.getPath(), record.getPath()));
		UnionPBankGRJZInfo info = api.UnionDecryptDataForPBankGRJZASN1("app2", "app1", record.getPath(), out.getPath());
		assertNotNull(api.getErrorMessage(), info);
		assertEquals(1, info.getVersion());
		assertEquals("ORG001", info.getOrganizationCode());
		assertEquals("server-01", info.getServerInfo());
		assertEquals("20241215163000", info.getTimeStr());
		// The opened content is checked both in the returned info and in the out file, so both
		// outputs of decryption are covered.
		assertArrayEquals(data, info.getData());
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void goodRecordDecryptsAfterAFailedDecrypt() {
		UnionCertAppAPI api = new UnionCertAppAPI();
		// The Ex variants take and return byte arrays instead of file paths.
		byte[] record = api.UnionEncryptDataForPBankGRJZASN1Ex("app2", "app1", 2, ORG, SERVER, TIME, "small record".getBytes());
		assertNotNull(api.getErrorMessage(), record);
		// Decrypting with app2 in the second position fails. The next call, using the right pair
		// on the same API object, still succeeds, so the failure leaves nothing behind that breaks
		// later calls.
		assertNull(api.UnionDecryptDataForPBankGRJZASN1Ex("app2", "app2", record));
		assertTrue(api.getErrorCode() != 0);

		UnionPBankGRJZInfo info = api.UnionDecryptDataForPBankGRJZASN1Ex("app2", "app1", record);
		assertNotNull(api.getErrorMessage(), info);
		assertArrayEquals("small record".getBytes(), info.getData());
	}

	@Test
	public void fileThatCannotBeReadOrWrittenFails() throws Exception {
		File dir = Files.createTempDirectory("grjz").toFile();
		File in = new File(dir, "in.zip"), record = new File(dir, "record.der");
		dir.deleteOnExit();
		in.deleteOnExit();
		record.deleteOnExit();
		Files.write(in.toPath(), "zip content".getBytes());

		UnionCertAppAPI api = new UnionCertAppAPI();
		// a folder passes the existence and size checks, but cannot be read
		assertEquals(-1, api.UnionEncryptDataForPBankGRJZASN1("app2", "app1", 1, ORG, SERVER, TIME, dir.getPath(), record.getPath()));
		assertEquals(-1, api.getErrorCode());
		// A failed encryption leaves no partial record file.
		assertFalse(record.exists());
		// The missing folder makes the output path unwritable while the input is readable, and
		// this gives the same -1.
		String nowhere = new File(dir, "missing/record.der").getPath();
		assertEquals(-1, api.UnionEncryptDataForPBankGRJZASN1("app2", "app1", 1, ORG, SERVER, TIME, in.getPath(), nowhere));
		assertEquals(-1, api.getErrorCode());
	}
}
