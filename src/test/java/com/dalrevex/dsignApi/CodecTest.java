/*
 * Checks the package codec, the PBankGRJZ record encoder and parser, the time converters, the trim
 * helper, and how the API classes retry and read replies, using only local code or loopback
 * sockets opened here. The answering helper runs a small responder that copies the request's
 * header prefix, appends a success flag and a zero error code, and then a fixed package. API calls
 * can thus be driven without the full server.
 */
package com.dalrevex.dsignApi;

import static com.dalrevex.dsignApi.EsscFldTagDef.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

/** The rules the jobs rest on, without a server. */
public class CodecTest {

	@Test
	public void requestBuiltAsTheApisDoReadsBackFieldByField() {
		byte[] msg = "message".getBytes();
		byte[] dn = "CN=app1,O=ESSC Demo,C=CN".getBytes();
		byte[] req = new byte[0];
		// Each bytescat call puts the new field in front, so the plain-data field added first ends
		// up last and the count header added at the end comes first.
		req = UnionStr.bytescat(req, UnionBitPutFldIntoStr(conEsscFldPlainData, msg, msg.length));
		req = UnionStr.bytescat(req, UnionBitPutFldIntoStr(conCertDN, dn, dn.length));
		req = UnionStr.bytescat(req, UnionBitPutFldIntoStr(conHsmFldAlgID, 2));
		// The count is 3, zero-padded to FLD_NUM_LEN digits, matching the three fields built
		// above.
		req = UnionStr.bytescat(req, printCStyle(FLD_NUM_LEN, 3).getBytes());

		assertEquals("003", new String(req, 0, 3));
		assertArrayEquals(msg, UnionReadSpecFldFromBytes(req, req.length, conEsscFldPlainData));
		assertArrayEquals(dn, UnionReadSpecFldFromBytes(req, req.length, conCertDN));
		byte[] alg = UnionReadSpecFldFromBytes(req, req.length, conHsmFldAlgID);
		// A numeric field is read back by parsing its decimal text over the whole returned slice.
		assertEquals(2, getLenOfFld(alg, 0, alg.length));
		// A tag absent from the package gives null, and so does a null package.
		assertNull(UnionReadSpecFldFromBytes(req, req.length, conFlag));
		assertNull(UnionReadSpecFldFromBytes(null, 0, conFlag));
		// the first field put in is the last in the package: one byte short, it is not read
		assertNull(UnionReadSpecFldFromBytes(req, req.length - 1, conEsscFldPlainData));
	}

	@Test
	public void pbankRecordParsesBackToTheSameValues() {
		UnionCertAppAPI api = new UnionCertAppAPI();
		// A fixed seed makes the random envelope and signature bytes the same on every run.
		Random random = new Random(1);
		byte[] enc = new byte[300];
		byte[] sign = new byte[256];
		random.nextBytes(enc);
		random.nextBytes(sign);
		// Version 200 lies above 127, beyond what one signed byte holds. The 14-digit time is one
		// the converter accepts.
		byte[] der = api.UnionFormPBankGRJZEncryptDataASN1(200, "ORG001".getBytes(), "server-1".getBytes(),
				"20240115080000".getBytes(), enc, sign);

		UnionPBankGRJZInfo info = api.UnionParsePBankGRJZEncryptDataASN1(der);
		assertNotNull(api.getErrorMessage(), info);
		assertEquals(200, info.getVersion());
		assertEquals("ORG001", info.getOrganizationCode());
		assertEquals("server-1", info.getServerInfo());
		assertEquals("20240115080000", info.getTimeStr());
		// Signature and envelope come back as Base64 text, so they are decoded before being
		// compared with the raw input.
		assertArrayEquals(sign, Base64.decode(info.getSignature()));
		assertArrayEquals(enc, Base64.decode(info.getEncryptedData()));

		// Cutting one byte leaves the record's stated lengths longer than the data. The parser
		// answers with code -9 instead of a partial record.
		assertNull(api.UnionParsePBankGRJZEncryptDataASN1(Arrays.copyOf(der, der.length - 1)));
		assertEquals(-9, api.getErrorCode());
	}

	@Test
	public void pbankRecordRejectsBadFields() {
		UnionCertAppAPI api = new UnionCertAppAPI();
		byte[] org = "ORG001".getBytes();
		// A 13-digit time gives -4 and a day past the month's end gives -5, so the length check
		// and the calendar check report different codes.
		assertNull(api.UnionFormPBankGRJZEncryptDataASN1(1, org, org, "2024011508000".getBytes(), new byte[300], new byte[256]));
		assertEquals(-4, api.getErrorCode());
		assertNull(api.UnionFormPBankGRJZEncryptDataASN1(1, org, org, "20240230080000".getBytes(), new byte[300], new byte[256]));
		assertEquals(-5, api.getErrorCode());
		// A buffer of zero bytes fails with -1, a different code from the truncated record's -9.
		assertNull(api.UnionParsePBankGRJZEncryptDataASN1(new byte[200]));
		assertEquals(-1, api.getErrorCode());
	}

	@Test
	public void beijingAndUtcTimesConvertBothWays() {
		// Beijing is eight hours ahead of UTC, so midnight there is 16:00 of the previous day in
		// UTC, which here also moves the year back by one.
		assertEquals("231231160000Z", UnionStr.UnionConvertBeiJinTime2CrtTimeZ("20240101000000"));
		assertEquals("20240101000000", UnionStr.UnionConvertCrtTimeZtoBeiJin("231231160000Z"));
		// The two-digit year 50 is read as the first year of the UTCTime window, then shown eight
		// hours later in Beijing time.
		assertEquals("19500101080000", UnionStr.UnionConvertCrtTimeZtoBeiJin("500101000000Z"));
		assertNull(UnionStr.UnionConvertBeiJinTime2CrtTimeZ("20240230120000"));
		// Both a 13-digit Beijing time and a UTCTime without its trailing Z are refused with null.
		assertNull(UnionStr.UnionConvertBeiJinTime2CrtTimeZ("2024010100000"));
		assertNull(UnionStr.UnionConvertCrtTimeZtoBeiJin("240101000000"));
	}

	@Test
	public void trimDropsBlanksLineBreaksAndCtrlM() {
		// Space, tab, CR, LF and the two-character text ^M are dropped, while ^X stays, so ^M is
		// the only caret pair removed.
		assertEquals("ABCD^X", new UnionCertAppAPI().UnionTrimCtrlMNAndBlank("A B\tC\r\n^MD^X"));
	}

	@Test
	public void failedExchangeIsTriedFourTimesThenGivesMinus5005() throws Exception {
		AtomicInteger accepted = new AtomicInteger();
		// On this loopback socket the accepting thread closes each connection at once, so every
		// exchange fails after connecting and each retry shows up as one more accept.
		try (ServerSocket closing = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true)
						try (Socket s = closing.accept()) {
							accepted.incrementAndGet();
						}
				} catch (Exception e) {
					// closed
				}
			}).start();
			UnionSignAPI api = new UnionSignAPI("127.0.0.1", closing.getLocalPort(), 1000, "CM");
			// A failed exchange gives the empty string and -5005 rather than an exception.
			assertEquals("", api.UnionRawSign("message".getBytes(), 2, "CN=app1,O=ESSC Demo,C=CN"));
			assertEquals(-5005, api.getErrorCode());
			// Accepts are counted on another thread and may land after the call returns, so the
			// test polls up to 50 times at 20 ms for the fourth one.
			for (int i = 0; i < 50 && accepted.get() < 4; i++)
				Thread.sleep(20);
			// Four connections means one first attempt plus TRY_COUNT, which is 3, retries.
			assertEquals(4, accepted.get());
		}

		int port;
		// Binding port 0 and then closing the socket leaves a loopback port with nothing
		// listening, so connecting is refused.
		try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = unused.getLocalPort();
		}
		UnionCertAppAPI app = new UnionCertAppAPI("127.0.0.1", port, 1000);
		// A refused connection reports the same -5005 as a dropped one, with -1 as the call's own
		// result.
		assertEquals(-1, app.UnionAppIsCertExist("app1"));
		assertEquals(-5005, app.getErrorCode());

		// An empty message reports -1 with a parameter error rather than the -5005 of a failed
		// connection, so the input is judged before the unreachable server matters.
		assertEquals("", app.UnionAppRawSign(new byte[0], 2, "app1"));
		assertEquals(-1, app.getErrorCode());
		assertTrue(app.getErrorMessage(), app.getErrorMessage().contains("parameter error"));
	}

	/**
	 * A listener that answers each request with a success reply carrying the package pkg, and
	 * writes each reply in two pieces: the first four bytes of the length header, then the rest.
	 */
	static ServerSocket answering(String pkg) throws IOException {
		ServerSocket listener = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!listener.isClosed())
				try (Socket s = listener.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					// The responder reads the exact 8-digit header and then exactly that many
					// bytes, the same framing the API sends.
					byte[] len = new byte[Config.ALL_LEN_LEN];
					while (true) {
						in.readFully(len);
						byte[] req = new byte[Integer.parseInt(new String(len))];
						in.readFully(req);
						// The reply reuses the request's first 13 bytes, which are the API ID,
						// message ID and service code. It then adds response flag '0', a six-digit
						// zero error code and pkg.
						String reply = new String(req, 0, Config.RESPFLAG_BEGIN) + "0000000" + pkg;
						// reply.length() counts characters. It equals the byte count here because
						// the reply is ASCII.
						byte[] bytes = (printCStyle(Config.ALL_LEN_LEN, reply.length()) + reply).getBytes();
						// Splitting the write after four header bytes, with a pause, makes the
						// client see a partial length header. A reader that assumes the header
						// arrives whole fails the test that uses this.
						out.write(bytes, 0, 4);
						out.flush();
						Thread.sleep(50);
						out.write(bytes, 4, bytes.length - 4);
						out.flush();
					}
				} catch (Exception e) {
					// connection or listener closed
				}
		}).start();
		return listener;
	}

	@Test
	public void replyWhoseLengthHeaderArrivesInPiecesIsRead() throws Exception {
		// The package is "001" plus a conFlag field holding 1, the reply that makes the chain
		// check return 0.
		try (ServerSocket listener = answering("001" + new String(UnionBitPutFldIntoStr(conFlag, 1)))) {
			UnionSignAPI api = new UnionSignAPI("127.0.0.1", listener.getLocalPort(), 1000, "CM");
			assertEquals(api.getErrorMessage(), 0, api.UnionCheckCertChain("CN=app1,O=ESSC Demo,C=CN"));
		}
	}

	@Test
	public void chainReplyWithoutFlagIsNotComplete() throws Exception {
		// Package "000" has no fields, so the flag lookup finds nothing and both chain checks
		// report -1 as their result and as their error code.
		try (ServerSocket listener = answering("000")) {
			UnionSignAPI api = new UnionSignAPI("127.0.0.1", listener.getLocalPort(), 1000, "CM");
			assertEquals(-1, api.UnionCheckCertChain("CN=app1,O=ESSC Demo,C=CN"));
			assertEquals(-1, api.getErrorCode());
			// The responder never reads the certificate text, so this result comes only from the
			// fixed reply.
			assertEquals(-1, api.UnionCheckCertChainC("MIIB"));
			assertEquals(-1, api.getErrorCode());
		}
	}
}
