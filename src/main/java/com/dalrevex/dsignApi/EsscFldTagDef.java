/*
 * Encodes and decodes the ESSC field package. Each field is a fixed-width decimal tag and length
 * followed by raw bytes, and a package is a decimal field count followed by its fields. The
 * builders produce single fields that callers join with UnionStr.bytescat.
 * UnionReadSpecFldFromBytes scans a package linearly and returns a copy of the first field whose
 * tag matches.
 */
package com.dalrevex.dsignApi;

import java.util.Arrays;

/**
 * 域定义及域的组包、拆包。
 * 域: 3位十进制域标识 + 8位十进制域长度 + 域值。
 * 包: 3位十进制域数量 + 该数量个域(请求与响应相同)。
 */
public class EsscFldTagDef {
	public static final int TAG_LEN = 3; // 域标识位数
	public static final int FLD_LEN_LEN = 8; // 域长度位数
	public static final int FLD_NUM_LEN = 3; // 域数量位数

	public static final int conEsscFldPlainData = 1; // 明文
	public static final int conEsscFldCiperData = 2; // 密文
	public static final int conEsscFldSign = 3; // 签名
	public static final int conEsscFldHashDegist = 4; // 摘要
	public static final int conEsscFldFileName = 5; // 文件名
	public static final int conEsscFldResID = 6; // 文件/大报文长度
	public static final int conCertDN = 10; // 证书DN
	public static final int conCertData = 11; // 证书内容
	public static final int conBankCode = 12; // 证书名称
	public static final int conFlag = 13; // 标志
	public static final int conFlag2 = 14; // 标志2
	public static final int conHsmFldAlgID = 20; // 算法标识
	public static final int conHsmFldAlgID2 = 21; // 证书算法标识
	public static final int conHsmFldFileBuffer = 22; // 缓冲区标识
	public static final int conHsmFlducPublicKey = 23; // 公钥
	public static final int conCERTINFOsubject = 30; // 证书主题
	public static final int conCERTINFOserialNumber = 31; // 证书序列号
	public static final int conCERTINFOissuer = 32; // 证书颁发者
	public static final int conCERTINFOnotBefore = 33; // 证书生效时间
	public static final int conCERTINFOnotAfter = 34; // 证书终止时间
	public static final int conCERTINFOcert = 35; // 证书(DER)

	/**
	 * n按width位补零的十进制串, 同C的"%0*d"。
	 */
	public static String printCStyle(int width, int n) {
		// Width 3 and n 5 give "005". A number wider than width is printed in full, not cut.
		return String.format("%0" + width + "d", n);
	}

	/**
	 * 组一个域: 域标识 + 长度 + value的前len个字节。
	 */
	public static byte[] UnionBitPutFldIntoStr(int tag, byte[] value, int len) {
		// Tag 1 with len 7 gives the 11-byte head "001" + "00000007". The head uses the platform
		// default charset.
		byte[] head = (printCStyle(TAG_LEN, tag) + printCStyle(FLD_LEN_LEN, len)).getBytes();
		byte[] fld = new byte[head.length + len];
		System.arraycopy(head, 0, fld, 0, head.length);
		// Only len bytes are copied, so value may be a larger buffer. If len exceeds value.length,
		// arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(value, 0, fld, head.length, len);
		return fld;
	}

	/**
	 * 组一个域, 域值为value的十进制串。
	 */
	public static byte[] UnionBitPutFldIntoStr(int tag, int value) {
		// Tag 20 with value 2 yields "020", "00000001" and "2", one byte of decimal text.
		byte[] v = Integer.toString(value).getBytes();
		return UnionBitPutFldIntoStr(tag, v, v.length);
	}

	/**
	 * 从包的前len个字节中读出域tag的值; 包为null或无此域时返回null。
	 */
	public static byte[] UnionReadSpecFldFromBytes(byte[] pkg, int len, int tag) {
		if (pkg == null || len < FLD_NUM_LEN)
			return null;
		// A count that is not decimal throws NumberFormatException rather than returning null.
		int num = getLenOfFld(pkg, 0, FLD_NUM_LEN);
		int offset = FLD_NUM_LEN;
		// The loop stops after the declared count, or when fewer than 11 header bytes remain
		// before len, so it never reads past len.
		for (int i = 0; i < num && offset + TAG_LEN + FLD_LEN_LEN <= len; i++) {
			int fldTag = getLenOfFld(pkg, offset, TAG_LEN);
			int fldLen = getLenOfFld(pkg, offset + TAG_LEN, FLD_LEN_LEN);
			offset += TAG_LEN + FLD_LEN_LEN;
			// A field whose declared length runs past len ends the search with null, so a
			// truncated package never yields a partial value.
			if (fldLen < 0 || offset + fldLen > len)
				return null;
			// Only the first matching field is returned; any later duplicate of the tag is never
			// reached.
			if (fldTag == tag)
				return Arrays.copyOfRange(pkg, offset, offset + fldLen);
			offset += fldLen;
		}
		return null;
	}

	/**
	 * 十进制串转整数, 如"1"、"0"、"-1"。
	 */
	public static int getLenOfFld(byte[] buf, int offset, int len) {
		// trim lets space-padded digits parse, and a leading minus sign is accepted. Any other
		// character throws NumberFormatException.
		return Integer.parseInt(new String(buf, offset, len).trim());
	}
}
