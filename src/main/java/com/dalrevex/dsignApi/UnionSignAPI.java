/*
 * Acts as a client for a remote signing and certificate server: each public operation checks its
 * arguments, packs tagged fields into a byte request, appends the field count last, sends the
 * request under a three-digit service code through a new CommWithEsscSvr, and reads tagged fields
 * back from that object's reply buffer. The server address, port and timeout are static, so every
 * instance shares them and the last constructor or init call decides where all instances connect;
 * they must be set before any operation runs. Each operation records its outcome in this
 * instance's errorCode and errorMessage, which callers read after the call, because failures come
 * back only as an empty string, null or a negative number.
 */
package com.dalrevex.dsignApi;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import org.bouncycastle.util.encoders.Base64;

public class UnionSignAPI {

	/**
	 * Outcome of the last operation on this instance: 0 on success, the negative value returned by
	 * the server exchange on a communication failure, or -1 for bad arguments, an absent reply
	 * field or any caught exception.
	 */
	private long errorCode;
	/**
	 * Identifier handed to every CommWithEsscSvr this class creates; the no-argument and
	 * file-based constructors both set it to "CM", and only the four-argument constructor takes a
	 * caller's value.
	 */
	public String gunionIDOfEsscAPI = "CM";

	/**
	 * Text for the last outcome; when a method throws its own parameter error, the catch replaces
	 * the text set just before the throw with e.toString().
	 */
	private String errorMessage;
	// 连接类型
	// 1 多连接
	// 0 短连接
	private int LongOrShortConn = 0;

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;

	}

	public UnionCertInfo getCertInfo() {
		return certInfo;
	}

	public void setCertInfo(UnionCertInfo certInfo) {
		this.certInfo = certInfo;
	}

	/**
	 * Held only through getCertInfo and setCertInfo; the operations below build and return their
	 * own UnionCertInfo objects and never write this field.
	 */
	private UnionCertInfo certInfo; // 证书

	/**
	 * Static, so an address set through one instance or through init applies to every instance in
	 * the process, including ones created earlier.
	 */
	private static String esscIp;
	private static int esscPort;
	/**
	 * Timeout passed to each CommWithEsscSvr; the no-argument constructor stores 60 * 1000 =
	 * 60000, the file constructor stores 50, and the four-argument constructor stores the caller's
	 * value, each overwriting the shared value for all instances.
	 */
	private static int timeOut; // 超时

	/**
	 * Leaves the shared address and port as they were, so init or another constructor must have
	 * set them before any operation is called.
	 */
	public UnionSignAPI() {
		timeOut = 60 * 1000;
		gunionIDOfEsscAPI="CM";
	}

	/**
	 * 在构建签名对象时从配置文件中读取相关参数
	 * 
	 * @param pathfile
	 *            Exp: "serviceConfig/esscConf/esscapi.properties"
	 */
	public UnionSignAPI(String pathfile) {
		// Loads ipAddr and port from the properties file into the shared static fields; if the
		// file cannot be opened or read, the earlier address and port stay in force.
		UnionSignAPI.init(pathfile);
		// Overwrites the shared timeout for every instance, including instances that were built
		// earlier with a different value.
		UnionSignAPI.timeOut = 50;
		this.gunionIDOfEsscAPI = "CM";
	}

	public UnionSignAPI(String ip, int port, int timeOut, String gunionIDOfEsscAPI) {
		// These static writes also redirect instances created before this one, since all of them
		// read the same fields when they connect.
		esscIp = ip;
		esscPort = port;
		UnionSignAPI.timeOut = timeOut;
		this.gunionIDOfEsscAPI = gunionIDOfEsscAPI;
	}

	/**
	 * 
	 * @return 返回连接类型
	 *         <ul>
	 *         <li>1-多连接</li>
	 *         <li>0-短连接</li>
	 *         </ul>
	 */
	public int getLongOrShortConn() {
		return LongOrShortConn;
	}

	/**
	 * 
	 * @param longOrShortConn
	 *            连接类型,<br>
	 *            <ul>
	 *            <li>1-多连接</li>
	 *            <li>0-短连接 (默认)</li>
	 *            </ul>
	 */
	public void setLongOrShortConn(int longOrShortConn) {
		LongOrShortConn = longOrShortConn;
	}

	/**
	 * 从配置文件读取服务器地址(ipAddr)和端口(port)
	 * 
	 * @param pathfile
	 *            配置文件路径
	 */
	public static void init(String pathfile) {

		// Stays null when opening or reading the file fails, which makes the block below skip the
		// update entirely.
		ResourceBundle rb = null;
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(
					pathfile));
			rb = new PropertyResourceBundle(in);
			in.close();
		} catch (FileNotFoundException e1) {
			// Errors are only printed, not rethrown, so the caller gets no signal beyond the stack
			// trace and the previous address remains in use.
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A key absent from the file makes getString throw MissingResourceException, and a
		// non-numeric port makes parseInt throw NumberFormatException; neither is caught here, so
		// both reach the caller of init or of the file constructor.
		if (rb != null) {
			esscIp = rb.getString("ipAddr");
			esscPort = Integer.parseInt(rb.getString("port"));
		}
	}

	/**
	 * 设置服务器地址和端口
	 * 
	 * @param ip
	 * @param port
	 */
	public static void init(String ip, int port) {
		// Sets only the address and port; the timeout keeps whatever value a constructor last
		// stored.
		esscIp = ip;
		esscPort = port;
	}

	/**
	 * 原文签名
	 * 
	 * @param msg
	 *            原文
	 * 
	 * @param iAlgorithm
	 *            签名算法
	 * 
	 * @param dn
	 * 
	 *            证书dn
	 * @return Base64编码的签名数据
	 *         <ul>
	 *         <li>成功：错误码为0，并返回签名后的数据
	 *         <li>失败：返回空串，错误码见getErrorCode()
	 *         </ul>
	 */
	public String UnionRawSign(byte[] msg, int iAlgorithm, String dn) {
		byte[] signBytes = null;

		String signBase64 = "";

		// Starts empty; each field is appended with bytescat, so the request holds the fields in
		// the order they are added below, followed by the count.
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;

		try {
			// A null msg is not tested here and throws NullPointerException at msg.length, which
			// the catch turns into code -1 and an empty result, the same outcome as a parameter
			// error.
			if (dn == null || dn.length() == 0 || msg.length == 0) {
				setErrorMessage("参数错误");
				// The throw routes a parameter error through the catch below, which sets code -1
				// and returns an empty string.
				throw new Exception("in UnionRawSign:: parameter error!");
			}
			// 填写待签名数据域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldPlainData, msg, msg.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			// num counts the fields appended so far; it is sent as the field count, so every
			// appended field must be matched by an increment.
			num++;

			// 填写证书持有者DN域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写签名算法
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conHsmFldAlgID, iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			// The count goes after all fields, formatted by printCStyle to width FLD_NUM_LEN; here
			// num is 3, for plain data, DN and algorithm.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 880 signs; a negative return signals failure, and a non-negative return is
			// the reply length used to read fields out of bytereturnPackage.
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("880", reqbuf,
					reqbuf.length);

			// The raw return is stored first and then replaced, with 0 on success or the same
			// negative value on failure.
			setErrorCode(Len);

			if (Len >= 0) {
				// 通信成功
				setErrorCode(0);
				// 读签名服务返回的包中的签名域
				signBytes = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, Len,
						EsscFldTagDef.conEsscFldSign);
				// A reply without a signature field counts as failure even though the exchange
				// itself succeeded.
				if (signBytes == null) {
					setErrorCode(-1);
					setErrorMessage("UnionRawSign签名失败");
					return "";
				}

				// The raw signature bytes are Base64 encoded for the caller.
				signBase64 = new String(Base64.encode(signBytes));
				setErrorMessage("UnionRawSign签名成功");
			} else {
				// 通信失败
				setErrorCode(Len);
				// This branch falls through to the final return, which yields signBase64, still
				// the empty string it was initialised with.
				setErrorMessage("UnionRawSign签名失败");
			}
		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}

		return signBase64;
	}

	/**
	 * Converts msg with the platform default charset; a null msg throws here, before the inner
	 * try, so that exception is not caught.
	 */
	public String UnionRawSign(String msg, int iAlgorithm, String dn) {
		return UnionRawSign(msg.getBytes(), iAlgorithm, dn);
	}

	/**
	 * 原文签名验证
	 * 
	 * @param msg
	 *            原文
	 * @param signedData
	 *            签名数据 （Base64编码）
	 * 
	 * @param dn
	 *            签名证书dn
	 * @param iAlgorithm
	 *            算法标识
	 * @return int
	 *         <ul>
	 *         <li>成功：返回0
	 *         <li>失败：返回服务器错误码（&lt;0），参数错误或异常时返回-1
	 *         </ul>
	 */
	public int UnionRawVerify(byte[] msg, String signedData, String dn,
			int iAlgorithm) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		byte[] signedDataByte = null;
		try {
			if (dn == null || dn.length() == 0 || signedData == null
					|| signedData.length() == 0 || msg.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in rawVerify:: parameter error!");
			}
			// 构造签名验证请求包
			// 待签名原文域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldPlainData, msg, msg.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填证书持有者dn域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填签名数据域
			signedDataByte = Base64.decode(signedData.getBytes());
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldSign, signedDataByte,
					signedDataByte.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填签名标志域
			String simpleFlag = "0";
			// A one-byte flag field holding "0"; the length argument 1 matches that single
			// character.
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conFlag2,
					simpleFlag.getBytes(), 1);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 签名算法标识域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conHsmFldAlgID, iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			// Five fields precede the count here: plain data, DN, signature, flag and algorithm,
			// so num is 5.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，接收签名验证结果返回包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			// Service 881 verifies; only the sign of the return is used, and no field is read from
			// the reply.
			int ret = commWithEsscSvr.UnionBitCommWithEsscSvr("881", reqbuf,
					reqbuf.length);

			setErrorCode(ret);

			if (ret >= 0) {
				setErrorCode(0);
				setErrorMessage("验证签名成功");
				// Success returns 0 whatever the reply length was.
				return 0;
			} else {
				setErrorCode(ret);
				setErrorMessage("验证签名失败");
			}
			// Reached only on failure, passing the server's negative value straight to the caller
			// as well as into errorCode.
			return ret;

		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}

	public int UnionRawVerify(String msg, String signData, String dn,
			int iAlgorithm) {
		// Converts msg with the platform default charset; a null msg throws before the inner try
		// and is not caught.
		return UnionRawVerify(msg.getBytes(), signData, dn, iAlgorithm);
	}

	/**
	 * 根据证书 原文签名验证
	 * 
	 * @param msg
	 *            原文
	 * @param signedData
	 *            签名数据 （Base64编码）
	 * 
	 * @param cert
	 *            签名证书
	 * @param iAlgorithm
	 *            算法标识
	 * @return int
	 *         <ul>
	 *         <li>成功：返回0
	 *         <li>失败：返回服务器错误码（&lt;0），参数错误或异常时返回-1
	 *         </ul>
	 */
	public int UnionRawVerifyWithCert(byte[] msg, String signedData,
			String cert, int iAlgorithm) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		byte[] signedDataByte = null;
		try {
			if (cert == null || cert.length() == 0 || signedData == null
					|| signedData.length() == 0 || msg.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionRawVerifyWithCert:: parameter error!");
			}

			// 填写待签名数据域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldPlainData, msg, msg.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写证书内容域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertData, cert.getBytes(),
					cert.getBytes().length);
			// This is the only difference from UnionRawVerify: the certificate text goes into a
			// conCertData field instead of a DN field, under the same service 881.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填签名数据域
			signedDataByte = Base64.decode(signedData.getBytes());
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldSign, signedDataByte,
					signedDataByte.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填签名标志域
			String simpleFlag = "0";
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conFlag2,
					simpleFlag.getBytes(), 1);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 算法标识域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conHsmFldAlgID, iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			// Five fields again, plain data, certificate, signature, flag and algorithm, so the
			// count sent is 5.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 初始化通讯对象
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// 通信
			int ret = commWithEsscSvr.UnionBitCommWithEsscSvr("881", reqbuf,
					reqbuf.length);

			// Same outcome mapping as UnionRawVerify: 0 on success, the server's negative value on
			// communication failure, and -1 from the catch.
			setErrorCode(ret);
			if (ret >= 0) {
				setErrorCode(0);
				setErrorMessage("验证签名成功");
				return 0;
			} else {
				setErrorCode(ret);
				setErrorMessage("验证签名失败");
			}
			return ret;

		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}

	/**
	 * 分离签名
	 * 
	 * @param msg
	 *            原文数据
	 * @param dn
	 *            签名证书
	 * @param iAlgorithm
	 *            算法标识
	 * @return 签名后的数据(base64编码)
	 *         <ul>
	 *         <li>成功：错误码为0，并返回签名后的数据
	 *         <li>失败：返回空串，错误码见getErrorCode()
	 *         </ul>
	 */
	public String UnionDetachedSign(byte[] msg, String dn, int iAlgorithm) {

		byte[] signBytes = null;
		String signBase64 = "";

		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;

		try {
			// The request matches UnionRawSign field for field; only the service code sent below
			// differs.
			if (dn == null || dn.length() == 0 || msg.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionDetachedSign:: parameter error!");
			}
			// 填写待签名数据域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldPlainData, msg, msg.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写证书持有者DN域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写签名算法
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conHsmFldAlgID, iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			// num is 3 here, for plain data, DN and algorithm.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			// Service 882 produces the detached signature; the reply is read the same way as in
			// UnionRawSign.
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("882", reqbuf,
					reqbuf.length);
			setErrorCode(Len);

			if (Len >= 0) {
				// 通信成功
				setErrorCode(0);
				// 读签名服务返回的包中的签名域
				signBytes = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, Len,
						EsscFldTagDef.conEsscFldSign);

				// An exchange that succeeds but returns no signature field is reported as failure
				// with code -1.
				if (signBytes == null) {
					setErrorMessage("UnionDetachedSign签名失败");
					setErrorCode(-1);
					return "";
				}

				// Signature bytes are Base64 encoded before return, matching the input format that
				// UnionDetachedVerify decodes.
				signBase64 = new String(Base64.encode(signBytes));

				setErrorMessage("UnionDetachedSign签名成功");

			} else {
				// 通信失败
				setErrorMessage("UnionDetachedSign签名失败");
				setErrorCode(Len);
				// Unlike UnionRawSign, this branch returns at once; the caller still receives the
				// same empty string.
				return "";
			}
		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}

		return signBase64;
	}

	public String detachedSign(String msg, String dn, int iAlgorithm) {
		// Uses the platform default charset for msg; a null msg throws before the inner try and is
		// not caught.
		return UnionDetachedSign(msg.getBytes(), dn, iAlgorithm);
	}

	/**
	 * 带原文签名
	 * 
	 * @param msg
	 *            原文
	 * @param dn
	 *            签名证书
	 * @param iAlgorithm
	 *            签名算法
	 * @return 签名后的数据(base64编码)
	 *         <ul>
	 *         <li>成功：错误码为0，并返回签名后的数据
	 *         <li>失败：返回空串，错误码见getErrorCode()
	 *         </ul>
	 */
	public String UnionAttachedSign(byte[] msg, String dn, int iAlgorithm) {
		byte[] signBytes = null;
		String signBase64 = "";

		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;

		try {
			// Builds the same three fields as UnionRawSign and UnionDetachedSign; only the service
			// code, 894, differs.
			if (dn == null || dn.length() == 0 || msg.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAttachedSign:: parameter error!");
			}
			// 填写待签名数据域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldPlainData, msg, msg.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写证书持有者DN域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写签名算法
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conHsmFldAlgID, iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			// Service 894; the signature is read from the reply in the same way as in the other
			// sign methods.
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("894", reqbuf,
					reqbuf.length);

			setErrorCode(Len);

			if (Len >= 0) {
				// 通信成功
				setErrorCode(0);
				// 读签名服务返回的包中的签名域
				signBytes = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, Len,
						EsscFldTagDef.conEsscFldSign);
				// No signature field in the reply means failure with code -1 and an empty result.
				if (signBytes == null) {
					setErrorCode(-1);
					setErrorMessage("UnionAttachedSign签名失败");
					return "";
				}
				// Base64 output is the form UnionAttachedVerify expects as its input.
				signBase64 = new String(Base64.encode(signBytes));
				setErrorMessage("UnionAttachedSign签名成功");

			} else {
				// 通信失败
				setErrorCode(Len);
				setErrorMessage("UnionAttachedSign签名失败");
				return "";
			}
		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}

		return signBase64;
	}

	/**
	 * 分离签名验证
	 * 
	 * @param msg
	 *            原文
	 * @param signedMsg
	 *            签名数据 base64码流
	 * @return 证书信息
	 *         <ul>
	 *         <li>成功：错误码为0，返回UnionCertInfo
	 *         <li>失败：返回null，错误码见getErrorCode()
	 *         </ul>
	 */

	public UnionCertInfo UnionDetachedVerify(byte[] msg, String signedMsg) {
		// Filled and returned only when the exchange succeeds; every failure path returns null
		// instead.
		UnionCertInfo cert = new UnionCertInfo();
		byte[] signedMsgByte = null;

		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		try {
			// Unlike the sign methods, a null msg is tested here, so it yields a parameter error
			// rather than a NullPointerException.
			if (signedMsg == null || signedMsg.length() == 0 || msg == null
					|| msg.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionDetachedVerify:: parameter error!");
			}
			// 填写待验证签名数据域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldPlainData, msg, msg.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填Base64编码的签名数据域
			signedMsgByte = Base64.decode(signedMsg.getBytes());
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldSign, signedMsgByte,
					signedMsgByte.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填缓冲区标识域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conHsmFldFileBuffer, "1".getBytes(), 1);
			// A one-byte buffer flag "1" is the third field, so together with plain data and
			// signature num reaches 3.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 883 verifies and returns certificate details in its reply.
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("883", reqbuf,
					reqbuf.length);

			// Unlike the sign methods, errorCode is not set before this branch; it becomes 0 or
			// len inside it.
			if (len >= 0) {
				// 通信成功
				setErrorCode(0);
				// 证书主题
				cert.setSubject(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOsubject));
				// 证书序列号
				cert.setSer_number(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOserialNumber));
				// 证书颁发者
				cert.setIssuer_subject(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOissuer));
				// 证书生效时间
				cert.setStart_time(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOnotBefore));
				// 证书终止日期
				cert.setEnd_time(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOnotAfter));
				// 证书实体
				cert.setBase64Cert(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOcert));
				// Six certificate properties have been copied from the reply: subject, serial
				// number, issuer, start time, end time and the certificate itself.
				setErrorMessage("验证签名成功");
				return cert;
			} else {
				// 通讯失败
				setErrorCode(len);
				setErrorMessage("验证签名失败");
				return null;
			}

		} catch (Exception e) {

			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}

	public UnionCertInfo UnionDetachedVerify(String msg, String signedMsg) {
		// Converts msg with the platform default charset; a null msg throws before the inner try
		// and is not caught.
		return UnionDetachedVerify(msg.getBytes(), signedMsg);
	}

	/**
	 * 带原文签名验证
	 * 
	 * @param signedMsg
	 *            签名数据 base64码流
	 * @return 证书信息
	 *         <ul>
	 *         <li>成功：错误码为0，返回UnionCertInfo
	 *         <li>失败：返回null，错误码见getErrorCode()
	 *         </ul>
	 */
	public UnionCertInfo UnionAttachedVerify(String signedMsg) {
		UnionCertInfo cert = new UnionCertInfo();
		byte[] signedMsgByte = null;

		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		try {
			// No plain-data field is sent; the request holds only the decoded signature and the
			// buffer flag, so num ends at 2.
			if (signedMsg == null || signedMsg.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAttachedVerify:: parameter error!");
			}
			// 填Base64编码的签名数据域
			signedMsgByte = Base64.decode(signedMsg.getBytes());
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldSign, signedMsgByte,
					signedMsgByte.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填缓冲区标识域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conHsmFldFileBuffer, "1".getBytes(), 1);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 895; the reply is read field by field exactly as in UnionDetachedVerify.
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("895", reqbuf,
					reqbuf.length);

			// errorCode is set only inside this branch, to 0 or to the negative len.
			if (len >= 0) {
				// 通信成功
				setErrorCode(0);
				// 证书主题
				cert.setSubject(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOsubject));
				// 证书序列号
				cert.setSer_number(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOserialNumber));
				// 证书颁发者
				cert.setIssuer_subject(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOissuer));
				// 证书生效时间
				cert.setStart_time(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOnotBefore));
				// 证书终止日期
				cert.setEnd_time(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOnotAfter));
				// 证书实体
				cert.setBase64Cert(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOcert));
				setErrorMessage("验证签名成功");
				return cert;
			} else {
				// 通讯失败
				setErrorCode(len);
				setErrorMessage("验证签名失败");
				return null;
			}

		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}

	/**
	 * 用指定证书对数据信息进行数字信封封装
	 * 
	 * @param data
	 *            数据信息
	 * @param cert
	 *            用于数字信封封装使用的证书
	 * @return 数字信封密文
	 *         <ul>
	 *         <li>成功：错误码为0，并返回数字信封密文
	 *         <li>失败：返回空串，错误码见getErrorCode()
	 *         </ul>
	 */
	public String UnionEnvelopedMessageWithCert(byte[] data, String cert) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		byte[] encDataByte = null;
		String encDataStr = null;
		try {
			// A null or empty certificate or data counts as a parameter error and ends in the
			// catch with an empty result.
			if (cert == null || cert.length() == 0 || data == null
					|| data.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception(
						"in UnionEnvelopedMessageWithCert:: parameter error!");
			}

			// Two fields, plain data and then the certificate text as conCertData, so the count
			// sent is 2.
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldPlainData, data, data.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertData, cert.getBytes(),
					cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Uses service 896, the same code as UnionEnvelopedMessage, which sends a DN field
			// where this method sends the certificate.
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("896", reqbuf,
					reqbuf.length);

			setErrorCode(Len);

			if (Len >= 0) {
				// 通信成功
				setErrorCode(0);
				// 读服务返回的包中的密文域
				encDataByte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, Len,
						EsscFldTagDef.conEsscFldCiperData);
				// A reply without a cipher field is failure with code -1 and an empty result.
				if (encDataByte == null) {
					setErrorCode(-1);
					setErrorMessage("UnionEnvelopedMessageWithCert生成数字信封失败");
					return "";
				}
				// The cipher field is decoded as GBK text rather than Base64 encoded;
				// UnionDeEnvelopedMessage takes such a string and packs its bytes into the same
				// cipher field.
				encDataStr = new String(encDataByte, "GBK");
				setErrorMessage("UnionEnvelopedMessageWithCert生成数字信封成功");

			} else {
				// 通信失败
				setErrorCode(Len);
				setErrorMessage("UnionEnvelopedMessageWithCert生成数字信封失败");
				return "";
			}
		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}
		// Reached only on success, since every failure branch above returns an empty string first.
		return encDataStr;
	}

	/**
	 * 对数据信息进行数字信封封装
	 * 
	 * @param data
	 *            待加密数据
	 * @param dn
	 *            证书dn
	 * @return 数字信封密文
	 *         <ul>
	 *         <li>成功：错误码为0，并返回数字信封密文
	 *         <li>失败：返回空串，错误码见getErrorCode()
	 *         </ul>
	 */

	public String UnionEnvelopedMessage(byte[] data, String dn) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		byte[] encDataByte = null;
		String encDataStr = null;
		try {
			if (dn == null || dn.length() == 0 || data == null
					|| data.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception(
						"in UnionEnvelopedMessage:: parameter error!");
			}
			// Two fields, plain data and DN, so num ends at 2.
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldPlainData, data, data.length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写证书持有者DN域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 896, shared with UnionEnvelopedMessageWithCert; the DN field stands where
			// that method sends certificate data.
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("896", reqbuf,
					reqbuf.length);

			setErrorCode(Len);

			if (Len >= 0) {
				// 通信成功
				setErrorCode(0);
				// 读服务返回的包中的密文域
				encDataByte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, Len,
						EsscFldTagDef.conEsscFldCiperData);
				if (encDataByte == null) {
					setErrorCode(-1);
					setErrorMessage("UnionEnvelopedMessage生成数字信封失败");
					return "";
				}
				// GBK decoding, as in UnionEnvelopedMessageWithCert, so both methods return the
				// same kind of string.
				encDataStr = new String(encDataByte, "GBK");
				setErrorMessage("UnionEnvelopedMessage生成数字信封成功");

			} else {
				// 通信失败
				setErrorCode(Len);
				setErrorMessage("UnionEnvelopedMessage生成数字信封失败");
				return "";
			}
		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}
		return encDataStr;
	}

	/**
	 * 数字信封解密
	 * 
	 * @param p7envMess
	 *            数字信封密文
	 * @param dn
	 *            用于解密的证书DN
	 * @return 原文（byte型）；失败返回null
	 */
	public byte[] UnionDeEnvelopedMessage(String p7envMess, String dn) {

		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;

		byte[] dataByte = null;

		try {
			if (p7envMess == null || p7envMess.length() == 0 || dn == null
					|| dn.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception(
						"in UnionDeEnvelopedMessage:: parameter error!");
			}

			// The envelope text goes into the cipher field, the same field the enveloping methods
			// read from their replies.
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conEsscFldCiperData, p7envMess.getBytes(),
					p7envMess.length());
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写证书持有者DN域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 897; on success the original data comes back in the plain-data field.
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("897", reqbuf,
					reqbuf.length);

			// Errors are reported through errorCode while the method still returns dataByte, which
			// is null on every failure path here.
			if (Len >= 0) { // 通信成功
				dataByte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, Len,
						EsscFldTagDef.conEsscFldPlainData);
				if (dataByte != null) {
					setErrorCode(0);
					setErrorMessage("UnionDeEnvelopedMessage解密数字信封成功");
				} else {
					setErrorCode(-1);
					setErrorMessage("UnionDeEnvelopedMessage解密数字信封失败");
				}
			} else {
				// 通信失败
				setErrorCode(Len);
				setErrorMessage("UnionDeEnvelopedMessage解密数字信封失败");
			}
			// A single return covers success and both failure branches, so callers check for null
			// or for a nonzero errorCode.
			return dataByte;

		} catch (Exception e) {
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}

	/**
	 * 判断证书是否存在
	 * 
	 * @param dn
	 *            证书dn
	 * @return
	 *         <ul>
	 *         <li>成功：0 证书不存在，1 证书存在；
	 *         <li>失败：-1，错误码见getErrorCode()
	 *         </ul>
	 */
	public int UnionIsCertExist(String dn) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int existRet = 0;

		try {
			if (dn == null || dn.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in IsCertExist:: parameter error!");
			}

			// 填写证书持有者DN域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			// Only the DN field is sent, so the count is 1.
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 877 answers in a flag field.
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("877", reqbuf,
					reqbuf.length);

			if (len >= 0) {
				// 通信成功
				setErrorCode(0);
				// If the reply holds no flag field and the read returns null, new String throws
				// NullPointerException and the catch returns -1.
				String existFlag = new String(
						EsscFldTagDef.UnionReadSpecFldFromBytes(
								commWithEsscSvr.bytereturnPackage, len,
								EsscFldTagDef.conFlag));
				// Only the exact text "1" means present; any other flag text, including an empty
				// one, yields 0.
				if (existFlag.equals("1")) {
					existRet = 1;
				} else {
					existRet = 0;
				}
			} else {
				// 通信失败
				setErrorCode(len);
				// Communication failure returns -1 while errorCode keeps the server's negative
				// value; errorMessage is not updated on this path.
				existRet = -1;
			}

			return existRet;
		} catch (Exception e) {

			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}

	}

	/**
	 * 证书上传
	 * 
	 * @param cert
	 *            证书内容
	 * @return
	 *         <ul>
	 *         <li>成功：服务返回标志为1时返回1，否则返回0
	 *         <li>失败：-1，错误码见getErrorCode()
	 *         </ul>
	 */
	public int UnionUpLoadCert(String cert) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int existRet = 0;

		try {
			if (cert == null || cert.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionUpLoadCert:: parameter error!");
			}

			// 填写上传证书内容
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertData, cert.getBytes(),
					cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			// The certificate text is the only field, so num is 1.
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 870 uploads the certificate and answers with a flag field.
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("870", reqbuf,
					reqbuf.length);

			if (len >= 0) {
				// 通信成功
				setErrorCode(0);
				String existFlag = new String(
						EsscFldTagDef.UnionReadSpecFldFromBytes(
								commWithEsscSvr.bytereturnPackage, len,
								EsscFldTagDef.conFlag));
				// Same flag rule as UnionIsCertExist: "1" gives 1, anything else 0, and a null
				// flag field ends in the catch with -1.
				if (existFlag.equals("1")) {
					existRet = 1;
				} else {
					existRet = 0;
				}
			} else {
				// 通信失败
				setErrorCode(len);
				// Communication failure returns -1 while errorCode holds the server's negative
				// value.
				existRet = -1;
			}

			return existRet;
		} catch (Exception e) {

			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}

	}

	/**
	 * 证书下载
	 * 
	 * @param dn
	 *            证书dn
	 * @return
	 *         <ul>
	 *         <li>成功：类型String，base64码流的证书；
	 *         <li>失败：返回null，错误码见getErrorCode()
	 *         </ul>
	 */
	public String UnionDownloadCert(String dn) {
		String cert = null;
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int existRet = 0;

		try {
			if (dn == null || dn.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionDownloadCert:: parameter error!");
			}

			// 填写证书持有者DN域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			// Only the DN field is sent, so the count is 1.
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 873 returns the certificate in its reply.
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("873", reqbuf,
					reqbuf.length);

			if (len >= 0) {
				// 通信成功
				setErrorCode(0);
				// The certificate field is Base64 encoded before return, so the caller receives
				// text.
				cert = new String(
						Base64.encode(EsscFldTagDef.UnionReadSpecFldFromBytes(
								commWithEsscSvr.bytereturnPackage, len,
								EsscFldTagDef.conCERTINFOcert)));
				if (cert == null) {
					setErrorCode(-1);
					setErrorMessage("下载证书失败");
					return "";
				}
				setErrorMessage("下载证书成功");
			} else {
				// 通信失败
				setErrorCode(len);
				// On communication failure this returns null and leaves errorMessage as it was
				// after an earlier call.
				return null;
			}

			return cert;
		} catch (Exception e) {

			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}

	}

	/**
	 * 证书解析
	 * 
	 * @param cert
	 *            证书内容
	 * @return
	 *         <ul>
	 *         <li>成功：UnionCertInfo
	 *         <li>失败：返回null，错误码见getErrorCode()
	 *         </ul>
	 */
	public UnionCertInfo UnionDecodeCert(String cert) {
		// Local result; it shadows the instance field certInfo, which this method leaves
		// untouched.
		UnionCertInfo certInfo = null;
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		try {
			if (cert == null || cert.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionDecodeCert:: parameter error!");
			}

			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertData, cert.getBytes(),
					cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			// The certificate text is the only field, so num is 1.
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);

			// Service 898 parses the certificate and returns its details as separate reply fields.
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("898", reqbuf,
					reqbuf.length);
			setErrorCode(len);
			if (len < 0) {
				setErrorCode(len);
				setErrorMessage("解析证书失败");
				return null;
			} else {
				setErrorCode(0);
				// Built only after a successful exchange, so every failure path returns null.
				certInfo = new UnionCertInfo();
				// 证书颁发者
				certInfo.setIssuer_subject(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOissuer));
				// 证书主题
				certInfo.setSubject(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOsubject));
				// 证书序列号
				certInfo.setSer_number(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOserialNumber));
				// 证书生效时间
				certInfo.setStart_time(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOnotBefore));
				// 证书终止日期
				certInfo.setEnd_time(EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, len,
						EsscFldTagDef.conCERTINFOnotAfter));
				
				//证书的公钥
				certInfo.setPk(
						EsscFldTagDef.UnionReadSpecFldFromBytes(
								commWithEsscSvr.bytereturnPackage, len,
								EsscFldTagDef.conHsmFlducPublicKey));
				
				//算法标识：1为SM2，其他为RSA
				String id=new String(
						EsscFldTagDef.UnionReadSpecFldFromBytes(
								commWithEsscSvr.bytereturnPackage, len,
								EsscFldTagDef.conHsmFldAlgID2));
				// The match is exact, so "0", "2" or an empty field all give "RSA"; if the
				// algorithm field is null, the new String above throws and the catch returns null.
				if(id.equals("1")){
					certInfo.setAlg_id("SM2");
				}else{
					certInfo.setAlg_id("RSA");
				}
				
				
				return certInfo;
			}

		} catch (Exception e) {

			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}

	/**
	 * 验证指定证书的合法性
	 * 
	 * @param dn
	 *            证书dn
	 * @return
	 *         <ul>
	 *         <li>成功：服务返回的验证结果
	 *         <li>失败：负数，错误码见getErrorCode()
	 *         </ul>
	 */
	public int UnionVerifyCert(String dn) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int ret = 0;
		int verifyRet = 0;
		try {
			if (dn == null || dn.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionVerifyCert:: parameter error!");
			}
			// 填dn域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			// Service 876 checks the certificate and answers in a flag field.
			ret = commWithEsscSvr.UnionBitCommWithEsscSvr("876", reqbuf,
					reqbuf.length);

			// A negative exchange result is returned as is, so callers see the server's code both
			// as the return value and in errorCode.
			if (ret < 0) {
				setErrorCode(ret);
				verifyRet = ret;
				return verifyRet;
			} else {
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, ret,
						EsscFldTagDef.conFlag);
				// An absent or empty flag field gives -1 with errorCode -1.
				if (verifyRetbyte == null || verifyRetbyte.length <= 0) {
					setErrorCode(-1);
					verifyRet = -1;
					return verifyRet;
				} else {

					// The flag bytes become an int through getLenOfFld over their full length, and
					// that number is returned unchanged, unlike the chain and CRL checks, which
					// map it to fixed values.
					verifyRet = EsscFldTagDef.getLenOfFld(verifyRetbyte, 0,
							verifyRetbyte.length);
					return verifyRet;
				}
			}
		} catch (Exception e) {
			// Any exception, including a parameter error, gives -1 both as the return value and in
			// errorCode.
			verifyRet = -1;
			setErrorCode(verifyRet);
			setErrorMessage(e.toString());
			return verifyRet;
		}

	}

	/**
	 * 验证指定证书的合法性
	 * 
	 * @param cert
	 *            证书内容
	 * @return
	 *         <ul>
	 *         <li>成功：服务返回的验证结果
	 *         <li>失败：负数，错误码见getErrorCode()
	 *         </ul>
	 */
	public int UnionVerifyCertC(String cert) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int ret = 0;
		int verifyRet = 0;
		try {
			if (cert == null || cert.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionVerifyCertC:: parameter error!");
			}
			// 填证书域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertData, cert.getBytes(),
					cert.getBytes().length);
			// Same as UnionVerifyCert, except the certificate text goes into conCertData instead
			// of a DN; both send service 876.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			// Reply handling matches UnionVerifyCert: a negative return passes through, an empty
			// flag gives -1, and otherwise the decoded flag is returned.
			ret = commWithEsscSvr.UnionBitCommWithEsscSvr("876", reqbuf,
					reqbuf.length);

			if (ret < 0) {
				setErrorCode(ret);
				verifyRet = ret;
				return verifyRet;
			} else {
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, ret,
						EsscFldTagDef.conFlag);
				if (verifyRetbyte == null || verifyRetbyte.length <= 0) {
					setErrorCode(-1);
					verifyRet = -1;
					return -1;
				} else {

					// The decoded flag value is returned without mapping.
					verifyRet = EsscFldTagDef.getLenOfFld(verifyRetbyte, 0,
							verifyRetbyte.length);
					return verifyRet;
				}
			}
		} catch (Exception e) {
			verifyRet = -1;
			setErrorCode(verifyRet);
			setErrorMessage(e.toString());
			return verifyRet;
		}
	}

	/**
	 * 验证数字证书链的完整性
	 * 
	 * @param dn
	 *            证书dn
	 * @return
	 *         <ul>
	 *         <li>成功：0 证书链完整
	 *         <li>失败：-1，错误码见getErrorCode()
	 *         </ul>
	 */
	public int UnionCheckCertChain(String dn) {

		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int ret = 0;
		int verifyRet = 0;
		try {
			if (dn == null || dn.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception(
						"in UnionCheckCertChain:: parameter error!");
			}
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			// One DN field, so the count sent is 1.
			num++;

			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			// Service 879 checks the certificate chain and answers in a flag field.
			ret = commWithEsscSvr.UnionBitCommWithEsscSvr("879", reqbuf,
					reqbuf.length);

			if (ret >= 0) {
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, ret,
						EsscFldTagDef.conFlag);
				if (verifyRetbyte != null && verifyRetbyte.length > 0) {

					// ret is reused here to hold the decoded flag value, replacing the reply
					// length it held before.
					ret = EsscFldTagDef.getLenOfFld(verifyRetbyte, 0,
							verifyRetbyte.length);

					// A flag decoding to 1 returns 0, chain complete; 0, 2 or any other value
					// returns -1 with errorCode still 0, which separates this result from a
					// communication failure.
					if (ret == 1) {
						verifyRet = 0;
					} else {
						verifyRet = -1;
					}
				} else {
					setErrorCode(-1);
					verifyRet = -1;
				}
			} else {
				// Communication failure collapses to -1 as the return value, while errorCode keeps
				// the server's negative number.
				setErrorCode(ret);
				verifyRet = -1;
			}
		} catch (Exception e) {
			verifyRet = -1;
			setErrorCode(-1);
			setErrorMessage(e.toString());
		}
		// Single exit point: every path, including the catch, falls through to this return.
		return verifyRet;
	}

	/**
	 * 验证数字证书链的完整性
	 * 
	 * @param cert
	 *            证书内容
	 * @return
	 *         <ul>
	 *         <li>成功：0 证书链完整
	 *         <li>失败：-1，错误码见getErrorCode()
	 *         </ul>
	 */
	public int UnionCheckCertChainC(String cert) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int ret = 0;
		int verifyRet = 0;
		try {
			if (cert == null || cert.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception(
						"in UnionCheckCertChainC:: parameter error!");
			}

			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertData, cert.getBytes(),
					cert.getBytes().length);
			// Certificate text in conCertData; otherwise identical to UnionCheckCertChain,
			// including service 879 and the mapping of flag 1 to 0.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			ret = commWithEsscSvr.UnionBitCommWithEsscSvr("879", reqbuf,
					reqbuf.length);

			if (ret >= 0) {
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, ret,
						EsscFldTagDef.conFlag);
				if (verifyRetbyte != null && verifyRetbyte.length > 0) {

					ret = EsscFldTagDef.getLenOfFld(verifyRetbyte, 0,
							verifyRetbyte.length);

					// Flag 1 gives 0 and every other value gives -1, with errorCode left at 0.
					if (ret == 1) {
						verifyRet = 0;
					} else {
						verifyRet = -1;
					}
				} else {
					setErrorCode(-1);
					verifyRet = -1;
				}
			} else {
				setErrorCode(ret);
				verifyRet = -1;
			}
		} catch (Exception e) {
			verifyRet = -1;
			setErrorCode(-1);
			setErrorMessage(e.toString());
		}
		// Every path, including the catch, ends at this single return.
		return verifyRet;

	}

	/**
	 * 检查证书是否在吊销列表中
	 * 
	 * @param dn
	 *            证书dn
	 * @return
	 *         <ul>
	 *         <li>成功：服务返回标志为1时返回1，否则返回0
	 *         <li>失败：负数，错误码见getErrorCode()
	 *         </ul>
	 */
	public int UnionCheckCertCRL(String dn) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int ret = 0;
		int verifyRet = 0;
		try {
			if (dn == null || dn.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in checkCertCRL:: parameter error!");
			}
			// 填写证书持有者DN域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertDN, dn.getBytes(),
					dn.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			// Only the DN field is sent, so the count is 1.
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			// Service 878 checks the revocation list and answers in a flag field.
			ret = commWithEsscSvr.UnionBitCommWithEsscSvr("878", reqbuf,
					reqbuf.length);

			// Negative exchange results are returned directly, so a negative return means failure
			// and 0 or 1 is an answer.
			if (ret < 0) {
				setErrorCode(ret);
				verifyRet = ret;
				return verifyRet;
			} else {
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, ret,
						EsscFldTagDef.conFlag);
				if (verifyRetbyte == null || verifyRetbyte.length <= 0) {
					setErrorCode(-1);
					verifyRet = -1;
					return verifyRet;
				} else {

					ret = EsscFldTagDef.getLenOfFld(verifyRetbyte, 0,
							verifyRetbyte.length);
					// A flag decoding to 1 returns 1; 0, 2 or any other value returns 0.
					if (ret == 1) {
						verifyRet = 1;
					} else {
						verifyRet = 0;
					}
					return verifyRet;
				}
			}
		} catch (Exception e) {
			// Any exception, including a parameter error, returns -1 and sets errorCode to -1.
			verifyRet = -1;
			setErrorCode(-1);
			setErrorMessage(e.toString());
			return verifyRet;
		}
	}

	/**
	 * 检查证书是否在吊销列表中
	 * 
	 * @param cert
	 *            证书内容
	 * @return
	 *         <ul>
	 *         <li>成功：服务返回标志为1时返回1，否则返回0
	 *         <li>失败：负数，错误码见getErrorCode()
	 *         </ul>
	 */
	public int UnionCheckCertCRLC(String cert) {
		byte[] reqbuf = new byte[0];
		byte[] tbuf = null;
		int num = 0;
		int ret = 0;
		int verifyRet = 0;

		try {
			if (cert == null || cert.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionCheckCertCRLC:: parameter error!");
			}
			// 填写证书内容域
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conCertData, cert.getBytes(),
					cert.getBytes().length);
			// Same as UnionCheckCertCRL, but with the certificate text in conCertData instead of a
			// DN; both send service 878.
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num++;

			// 填写域数量
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);

			// 与签名服务器通讯，签名服务返回一个包
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(
					esscIp, esscPort, timeOut,gunionIDOfEsscAPI);
			ret = commWithEsscSvr.UnionBitCommWithEsscSvr("878", reqbuf,
					reqbuf.length);

			if (ret < 0) {
				setErrorCode(ret);
				verifyRet = ret;
				return verifyRet;
			} else {
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(
						commWithEsscSvr.bytereturnPackage, ret,
						EsscFldTagDef.conFlag);
				if (verifyRetbyte == null || verifyRetbyte.length <= 0) {
					setErrorCode(-1);
					verifyRet = -1;
					return verifyRet;
				} else {

					// The flag bytes are decoded through getLenOfFld, as in the DN-based check.
					ret = EsscFldTagDef.getLenOfFld(verifyRetbyte, 0,
							verifyRetbyte.length);
					// A decoded 1 gives 1 and any other value gives 0, matching UnionCheckCertCRL.
					if (ret == 1) {
						verifyRet = 1;
					} else {
						verifyRet = 0;
					}
					return verifyRet;
				}
			}
		} catch (Exception e) {
			// The catch returns -1 and records the exception text in errorMessage.
			verifyRet = -1;
			setErrorCode(-1);
			setErrorMessage(e.toString());
			return verifyRet;
		}

	}

}
