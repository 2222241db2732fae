/*
 * Low-level helpers for the record encoder and parser. They concatenate bytes, read and write DER
 * lengths and tag-length-value elements, and convert strictly between 14-digit Beijing time and
 * UTCTime text. The DER readers report how many bytes they consumed through a one-element location
 * array, so a caller advances its offset by location[0] after each call.
 */
package com.dalrevex.dsignApi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 字节串、DER编码及时间转换工具。
 */
public class UnionStr {

	/**
	 * 返回b后接a。
	 */
	public static byte[] bytescat(byte[] a, byte[] b) {
		// The result is b followed by a. bytescat(req, fld) therefore puts fld in front of req, so
		// fields appended this way come out in reverse order, and a count header added last ends
		// up first.
		byte[] out = new byte[b.length + a.length];
		System.arraycopy(b, 0, out, 0, b.length);
		System.arraycopy(a, 0, out, b.length, a.length);
		return out;
	}

	/**
	 * 返回b后接字节a。
	 */
	public static byte[] bytescat(byte a, byte[] b) {
		return bytescat(bytesInit(a), b);
	}

	public static byte[] bytesInit(byte b) {
		return new byte[] { b };
	}

	/**
	 * DER长度字节: 小于128为短格式, 否则为长格式。
	 */
	public static byte[] UnionAsn1Len(int len) {
		// 127 gives the single byte 0x7F, while 128 already needs the long form below.
		if (len < 128)
			return bytesInit((byte) len);
		// n counts the significant bytes of len. For 300 (0x012C) n is 2, so the output is 0x82
		// 0x01 0x2C, written from the last byte backwards.
		int n = 0;
		for (int v = len; v != 0; v >>>= 8)
			n++;
		byte[] out = new byte[n + 1];
		out[0] = (byte) (0x80 | n);
		for (int i = n; i > 0; i--, len >>>= 8)
			out[i] = (byte) len;
		return out;
	}

	/**
	 * 读offset处的DER长度, location[0]为长度所占字节数; 输入错误返回负值。
	 */
	public static int UnionFetchLenOfDerVal(byte[] buf, int offset, int avail, int[] location) {
		if (avail < 1)
			return -1;
		// Masking makes the byte unsigned, so any value from 0x80 up selects the long form.
		int first = buf[offset] & 0xFF;
		if (first < 0x80) {
			location[0] = 1;
			return first;
		}
		int n = first & 0x7F;
		// n of 0 is the indefinite form, and more than 4 length bytes cannot fit an int, so both
		// are refused. avail must also cover the first byte plus the n length bytes.
		if (n == 0 || n > 4 || n + 1 > avail)
			return -1;
		int len = 0;
		for (int i = 1; i <= n; i++)
			len = (len << 8) | (buf[offset + i] & 0xFF);
		// With 4 length bytes, a first byte of 0x80 or more shifts into the sign bit and is
		// refused here.
		if (len < 0)
			return -1;
		location[0] = n + 1;
		return len;
	}

	/**
	 * offset处元素的标签为tag时返回其内容, location[0]为整个元素的长度; 否则返回null。
	 */
	public static byte[] UnionGetNextValOfDer(byte[] buf, int offset, int avail, byte tag, int[] location) {
		if (avail < 2 || buf[offset] != tag)
			return null;
		int len = UnionFetchLenOfDerVal(buf, offset + 1, avail - 1, location);
		// The whole element, meaning the tag byte, the length bytes and the content, must fit
		// within avail. A shortfall returns null.
		if (len < 0 || 1 + location[0] + len > avail)
			return null;
		int begin = offset + 1 + location[0];
		// location[0] held the count of length bytes and now becomes the full element size. Tag
		// 0x04 with length byte 0x05 gives 1 + 1 + 5 = 7.
		location[0] = 1 + location[0] + len;
		return Arrays.copyOfRange(buf, begin, begin + len);
	}

	/**
	 * 北京时间yyyyMMddHHmmss转为UTCTime串yyMMddHHmmssZ; 输入错误返回null。
	 */
	public static String UnionConvertBeiJinTime2CrtTimeZ(String beijin) {
		return convertTime(beijin, "yyyyMMddHHmmss", "GMT+08:00", "yyMMddHHmmss'Z'", "UTC");
	}

	/**
	 * UTCTime串yyMMddHHmmssZ转为北京时间yyyyMMddHHmmss; 输入错误返回null。
	 */
	public static String UnionConvertCrtTimeZtoBeiJin(String timeZ) {
		return convertTime(timeZ, "yyMMddHHmmss'Z'", "UTC", "yyyyMMddHHmmss", "GMT+08:00");
	}

	// UTCTime只能表示1950至2049年
	private static String convertTime(String in, String inFmt, String inZone, String outFmt, String outZone) {
		// Null input returns null instead of throwing.
		if (in == null)
			return null;
		SimpleDateFormat parser = format(inFmt, inZone);
		Date date = parser.parse(in, new ParsePosition(0));
		// Formatting back and comparing refuses what parsing alone lets through. A 13-digit time
		// can parse with a one-digit second field, but it formats back to 14 digits, and trailing
		// text is ignored by parse but shows up here. Non-lenient parsing already rejects a day
		// past the month's end.
		if (date == null || !parser.format(date).equals(in))
			return null;
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTime(date);
		// The year is checked in UTC because that is the zone the UTCTime side uses. The
		// eight-hour offset can move a Beijing time across a year boundary.
		if (utc.get(Calendar.YEAR) < 1950 || utc.get(Calendar.YEAR) > 2049)
			return null;
		return format(outFmt, outZone).format(date);
	}

	private static SimpleDateFormat format(String pattern, String zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		f.setTimeZone(TimeZone.getTimeZone(zone));
		// Anchoring the two-digit year window here makes "50" parse into the first year of the
		// range and "49" into the last.
		f.set2DigitYearStart(new Date(-631152000000L)); // 1950-01-01 UTC
		return f;
	}
}
