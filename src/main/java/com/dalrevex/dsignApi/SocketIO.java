/*
 * Holds one TCP connection to a service and runs request/reply exchanges over it. connectHSM must
 * succeed first: it opens the socket and the buffered streams that every BytesHsmCmd variant uses.
 * Each variant writes a request, optionally follows it with file or buffer bytes, then reads back
 * a length-prefixed reply. The public ok flag is shared state: it is set only after a full connect
 * and cleared by allClose or by any send or receive failure, so callers can check IsConnected
 * before reusing the object.
 */
package com.dalrevex.dsignApi;

import java.net.InetSocketAddress;
import java.net.SocketException;

public class SocketIO {

	private java.net.Socket socket;
	private java.io.BufferedOutputStream byteos;
	private java.io.BufferedInputStream bytein;
	/**
	 * True only between a completed connectHSM and the first failure or allClose.
	 */
	public boolean ok;
	public String conerrmsg;
	/**
	 * Caller-chosen identifier, only echoed into debug logs.
	 */
	public int serial;

	public SocketIO() {
		this.ok = false;
		this.conerrmsg = null;
		this.serial = 0;
	}

	public SocketIO(int seri) {
		this.ok = false;
		this.conerrmsg = null;
		this.serial = seri;
	}

	public int GetSerial() {
		return this.serial;
	}

	public boolean connectHSM(String serviceip, int serviceport) throws Exception {
		try {
			this.socket = new java.net.Socket();
			// The connect attempt waits at most 15 seconds.
			this.socket.connect(new InetSocketAddress(serviceip, serviceport), 15 * 1000);

			// A linger of zero makes close reset the connection at once, dropping any unsent
			// bytes.
			this.socket.setSoLinger(true, 0);

			// Each later read blocks at most 100 seconds before throwing, and ReceFromHSM turns
			// that into a SocketException.
			this.socket.setSoTimeout(100 * 1000);

			this.byteos = new java.io.BufferedOutputStream(this.socket.getOutputStream());
			this.bytein = new java.io.BufferedInputStream(this.socket.getInputStream());

			this.ok = true;
		} catch (java.net.SocketException ex) {
			this.ok = false;
			this.conerrmsg = ("Possible Reason：" + ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Because this finally block returns, the rethrown SocketException is discarded and
			// the caller just gets false, with the reason kept in conerrmsg; other exceptions also
			// end as false after a stack trace.
			if (!this.ok) {
				allClose();
				return false;
			}

			return true;
		}

	}

	public byte[] BytesHsmCmd(byte[] iobuf, int requbufLen, String filename) throws Exception {
		UnionLog.debug("SendToHSM:requLen=" + requbufLen);
		// Logs the request as text in the platform charset, using only the first requbufLen bytes.
		UnionLog.debug("SendToHSM:" + new String(iobuf, 0, requbufLen));

		SendToHSM(iobuf, requbufLen);

		// File bytes go after the flushed request and before the reply is read, so the peer
		// receives them as one continuous stream.
		if ((filename != null) && (filename.length() > 0)) {
			FileSnd(filename);
		}

		return ReceFromHSM();
	}

	public byte[] BytesHsmCmd(byte[] iobuf, int requbufLen, byte[] largepackage, int largepackageLen) throws Exception {
		UnionLog.debug("SendToHSM:requLen=" + requbufLen);
		UnionLog.debug("SendToHSM:" + new String(iobuf, 0, requbufLen));

		SendToHSM(iobuf, requbufLen);

		LargePackageSnd(largepackage, largepackageLen);

		return ReceFromHSM();
	}

	public byte[] BytesHsmCmd(byte[] iobuf, int requbufLen) throws Exception {
		UnionLog.debug("SendToHSM:serail[" + this.serial + "]" + "requLen=" + requbufLen);

		UnionLog.debug("SendToHSM:" + new String(iobuf, 0, requbufLen));

		SendToHSM(iobuf, requbufLen);

		return ReceFromHSM();
	}

	private void SendToHSM(byte[] iobuf, int requbufLen) throws Exception {
		this.byteos.write(iobuf, 0, requbufLen);
		this.byteos.flush();
	}

	private byte[] ReceFromHSM() throws Exception {
		int amount = 0;

		byte[] outbyte = null;
		// The reply starts with Config.ALL_LEN_LEN ASCII digits giving the body length; those
		// digits are not part of the returned array.
		byte[] lenhead = new byte[Config.ALL_LEN_LEN];
		int responseLen = 0;
		try {
			// The header may arrive in pieces, so it is read until all its digits are in.
			new java.io.DataInputStream(this.bytein).readFully(lenhead, 0, Config.ALL_LEN_LEN);

			// A non-numeric header throws here and, like a short read or a timeout, ends in the
			// SocketException below with ok cleared.
			responseLen = Integer.parseInt(new String(lenhead));
			UnionLog.debug("ReceFromHSM:responseLen=" + (responseLen + Config.ALL_LEN_LEN));
			if (responseLen < 0) {
				throw new java.io.IOException("invalid response length " + responseLen);
			}
			java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int size = 0;
			while (amount < responseLen) {
				// Never asks for more than remains, so bytes of any following reply stay in the
				// stream; a 2500-byte body is read as at most 1024, 1024 and 452 bytes.
				size = this.bytein.read(chunk, 0, Math.min(chunk.length, responseLen - amount));
				if (size < 0) {
					throw new java.io.EOFException();
				}
				received.write(chunk, 0, size);
				amount += size;
			}
			outbyte = received.toByteArray();
		} catch (Exception ex) {
			this.ok = false;
			System.out.println(ex);
			throw new SocketException("接收数据失败!");
		}

		// The body is decoded as GBK only for this log line.
		UnionLog.debug("ReceFromHSM:" + new String(lenhead) + new String(outbyte, "GBK"));

		return outbyte;
	}

	public int FileSnd(String fn) throws Exception {
		java.io.BufferedInputStream ins = null;
		try {
			ins = new java.io.BufferedInputStream(new java.io.FileInputStream(fn));
			byte[] temp = new byte[1024];
			int size = 0;

			// Each chunk is written and flushed separately, and the file is closed in finally even
			// on failure.
			while ((size = ins.read(temp)) != -1) {
				SendToHSM(temp, size);
			}

			ins.close();
			ins = null;
			return 0;
		} catch (Exception ex) {
			this.ok = false;
			System.out.println(ex);
			throw new SocketException("发送文件失败!");
		} finally {
			if (ins != null) {
				ins.close();
				ins = null;
			}
		}
	}

	public int FileRecv(String fileName, int fileLen) throws Exception {
		java.io.FileOutputStream out = null;
		try {
			out = new java.io.FileOutputStream(fileName);
			int amount = 0;
			int size = 0;

			int getsize = 0;
			byte[] outbyte = new byte[1024];
			// Each request is capped at the bytes still owed, so the loop stops once fileLen bytes
			// have been counted.
			while (amount < fileLen) {
				getsize = outbyte.length;
				if (fileLen - amount < getsize) {
					getsize = fileLen - amount;
				}
				size = this.bytein.read(outbyte, 0, getsize);
				amount += size;

				out.write(outbyte, 0, size);
				out.flush();
			}

			out.close();
			return 0;
		} catch (Exception ex) {
			this.ok = false;
			System.out.println(ex);
			throw new SocketException("接收文件失败!");
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	public int LargePackageSnd(byte[] largepackage, int largepackageLen) throws Exception {
		try {
			int pieceLen = 1024;
			byte[] temp = new byte[1024];
			int index = 0;
			int s = largepackageLen;
			// Example: 2500 bytes go out as 1024, 1024, then 452 once the remainder drops below
			// the piece size.
			while (s > 0) {
				if (s < pieceLen) {
					pieceLen = s;
				}
				System.arraycopy(largepackage, index, temp, 0, pieceLen);

				SendToHSM(temp, pieceLen);
				index += pieceLen;
				s = largepackageLen - index;
			}

			return 0;
		} catch (Exception ex) {
			this.ok = false;
			System.out.println(ex);
			throw new SocketException("发送LargePackage失败!");
		}
	}

	/**
	 * Closes input, output, then socket, nulling each reference so a second call does nothing;
	 * close errors are ignored.
	 */
	public void allClose() {
		this.ok = false;
		try {
			if (this.bytein != null) {
				this.bytein.close();
				this.bytein = null;
			}

			if (this.byteos != null) {
				this.byteos.close();
				this.byteos = null;
			}

			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}
		} catch (Exception ex) {
		}
	}

	protected boolean IsConnected() {
		return this.ok;
	}
}
