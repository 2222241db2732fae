/*
 * Client for a remote certificate and cryptography service. Each operation packs its arguments
 * into tagged fields with EsscFldTagDef and appends the field count. It then sends the buffer with
 * a three-digit service code through a new CommWithEsscSvr and reads named fields back out of that
 * object's bytereturnPackage. Server address, port, timeout and caller id are static fields, so
 * every instance shares whatever the constructors and init last wrote. Operations record their
 * outcome in the instance's errorCode and errorMessage, and the composite methods chain envelope,
 * signing and verification by checking errorCode after each step. A DER builder and parser pair
 * frames a signed, enveloped record, and two file wrappers drive it in each direction.
 */
package com.dalrevex.dsignApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import org.bouncycastle.util.encoders.Base64;

public class UnionCertAppAPI {
	/**
	 * 错误代码
	 */
	private long errorCode; // 错误代码
	/**
	 * 错误信息,当有错误的时候调用者可以获取到该接口的错误信息
	 */
	private String errorMessage;
	/**
	 * Reached only through its getter and setter. The verify and decode operations return fresh
	 * UnionCertInfo objects and never store them here.
	 */
	private UnionCertInfo certInfo;
	/**
	 * These three settings are static, so any constructor or init call changes them for every
	 * existing instance at once. Each request reads them at the moment it creates its
	 * CommWithEsscSvr.
	 */
	private static String esscIp; // ESSC服务IP
	private static int esscPort; // ESSC服务端口
	private static int timeOut; // 通讯超时时间
	/**
	 * Passed as the fourth argument to every CommWithEsscSvr created below. The no-argument and
	 * file constructors reassign it to the same value.
	 */
	private static String gunionIDOfEsscAPI="CM";
	private int LongOrShortConn = 0 ;
	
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
	 * 构造函数
	 */
	public UnionCertAppAPI() {
		// Leaves esscIp and esscPort as they are, so a static init or another constructor must
		// have set them before the first request. The timeout of 60000 replaces any earlier value
		// for all instances.
		timeOut = 60000 ;
		gunionIDOfEsscAPI = "CM";
	}
	public UnionCertAppAPI(String pathfile){
		// init runs first and reads ipAddr and port from the properties file. The timeout then
		// becomes 50, again for all instances.
		init(pathfile);
		timeOut = 50 ;
		gunionIDOfEsscAPI = "CM";
	}
	/**
	 * 带参构造函数
	 */
	public UnionCertAppAPI(String ip,int port,int timeOut){
		// Writes the shared static settings, so existing instances see the new address, port and
		// timeout too. The caller id keeps its current value.
		UnionCertAppAPI.esscIp=ip;
		UnionCertAppAPI.esscPort=port;
		UnionCertAppAPI.timeOut=timeOut;
	}
	
	/**
	 * 获取长短链接标记
	 */
	public int getLongOrShortConn() {
		return LongOrShortConn;
	}
	/**
	 * 设置长短链接标记
	 */
	public void setLongOrShortConn(int longOrShortConn) {
		LongOrShortConn = longOrShortConn;
	}
	
	/**
	 * 去掉回车、换行、制表符、空格以及"^M"
	 */
	public String UnionTrimCtrlMNAndBlank(String input){
		// Works on the string's bytes in the default charset. It drops CR, LF, tab and space, and
		// also the two-character sequence '^' 'M', copying every other byte in order. The
		// signature and envelope methods call it before Base64 decoding, so wrapped or pasted text
		// still decodes.
		String  destString = "";
		byte[]  indata   = null;
		
		indata = input.getBytes();
		byte[]  outdata  = new byte[indata.length];
		int i = 0;
		int k = 0;
		for(i = 0 ; i < indata.length ; i++){
			if(indata[i] == 0x0D || indata[i] == 0x0A || indata[i] == 0x09 || indata[i] == 0x20) {
				continue;
			}else if(indata[i] == '^' && indata[i+1] == 'M'){
				// Skipping the 'M' along with the '^' removes the pair as a unit. A '^' followed
				// by any other byte falls through to the copy branch and is kept.
				i = i + 1 ;
				continue ;
			}else{
				outdata[k] = indata[i];
				k++;
			}
		}
		
		// outdata is as long as the input, but only its first k bytes are filled. Example: "a
		// b\tc" gives 5 bytes in and k = 3, so the result is "abc".
		destString = new String (outdata).substring(0, k);
		return destString ;
	}
	
	/**
	 * 从配置文件读取服务地址和端口
	 *
	 */
	public static void init(String pathfile){
		// rb stays null when the file cannot be opened or read. In that case the stack trace is
		// printed and the address and port keep their previous values instead of an exception
		// reaching the caller.
		ResourceBundle rb = null;
		try {
			InputStream in = new BufferedInputStream(new
            FileInputStream(pathfile));
			rb = new PropertyResourceBundle(in);
			in.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		if (rb != null) {
			// A missing key makes getString throw MissingResourceException, and a non-numeric port
			// makes parseInt throw NumberFormatException. Neither is caught here, so both reach
			// the caller.
			esscIp=rb.getString("ipAddr");
			esscPort=Integer.parseInt(rb.getString("port"));
		}
	}
	
	public static void init(String ip,int port){
		// Sets only address and port. Timeout and caller id keep whatever a constructor stored
		// last.
		esscIp=ip;
		esscPort=port;
	}
	
	/**
	 * 使用内部签名证书进行普通签名
	 * @param msg需要签名的原文
	 * @param iAlgorithm签名算法
	 * @param appName证书名称
	 * @return 签名结果
	 */
	public String UnionAppRawSign(byte[] msg,int iAlgorithm,String appName){
		// The request holds plaintext, the certificate name under conBankCode and the algorithm
		// id, followed by the count 3. The reply's signature field is returned as Base64 text, or
		// "" with a nonzero errorCode on any failure.
		byte[] signBytes = null;
		String signBase64 = "";
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			// A null or empty name and an empty message are turned into an exception. The catch
			// block then sets errorCode -1, replaces the message with e.toString() and returns "".
			// A null msg fails the same way through the length access.
			if(appName==null || appName.length()==0 || msg.length==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppRawSign:: parameter error!");
			}
			 
			// Each UnionBitPutFldIntoStr call encodes one tagged field. bytescat joins it with the
			// request built so far, and num counts it.
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,msg,msg.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			// The count, formatted by printCStyle to width FLD_NUM_LEN, goes after all fields.
			// Adding or removing a field without adjusting num would send a count that disagrees
			// with the fields actually present.
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			// Service 880 selects the raw signature. A negative result is a failure code and stays
			// in errorCode; a non-negative result is the reply length and bounds every read from
			// bytereturnPackage.
			int Len=commWithEsscSvr.UnionBitCommWithEsscSvr("880",reqbuf,reqbuf.length);
			setErrorCode(Len);
			if(Len>=0)
			{
				setErrorCode(0);
				// An accepted reply that lacks the signature field yields null. That case is
				// reported as errorCode -1 with an empty result rather than an exception.
				signBytes = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldSign);
				if(signBytes == null)
				{
					setErrorCode(-1);
					setErrorMessage("UnionAppRawSign签名失败");
					return "";
				}
				// The raw signature bytes leave as Base64 text, which UnionAppRawVerify decodes
				// again on the other side.
				signBase64 = new String(Base64.encode(signBytes));
				setErrorMessage("UnionAppRawSign签名成功");
			}
			else
			{
				setErrorCode(Len);
				setErrorMessage("UnionAppRawSign签名失败");
			}
			
			// On the failure branch signBase64 still holds its initial empty string, so callers
			// receive "" together with the negative errorCode.
			return signBase64;
		}
		catch(Exception e)
		{
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}
	}
	
	/**
	 * 使用内部签名证书进行普通验签
	 * @param msg需要验签的原文
	 * @param signedData签名后的结果
	 * @param appName证书名称
	 * @param iAlgorithm签名算法
	 * @return
	 */
	public int UnionAppRawVerify(byte[] msg,String signedData,String appName,int iAlgorithm){
		
		// The request holds five fields: plaintext, name, the signature decoded from Base64, a
		// one-byte flag "0" under conFlag2 and the algorithm id. The count 5 follows them.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		byte[] signedDataByte = null;
		try{
			if(appName==null || appName.length()==0 || signedData == null || signedData.length()==0  || msg.length == 0) 
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppRawVerify:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,msg,msg.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			 
			// Whitespace and "^M" are stripped first so that wrapped Base64 decodes. The decoded
			// bytes, not the text, go into the signature field.
			signedData = UnionTrimCtrlMNAndBlank(signedData);
			signedDataByte = Base64.decode(signedData.getBytes());
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldSign, signedDataByte,signedDataByte.length); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			String simpleFlag="0";
			// The length argument is fixed at 1, matching the single byte of "0".
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conFlag2,simpleFlag.getBytes(),1); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,iAlgorithm); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			// Service 881 reports the result only through the exchange code, and no reply field is
			// read. Any non-negative result counts as a valid signature and returns 0; a negative
			// one is returned unchanged.
			int ret=commWithEsscSvr.UnionBitCommWithEsscSvr("881",reqbuf,reqbuf.length);
			setErrorCode(ret);
			if(ret >= 0)
			{
				setErrorCode(0);
				setErrorMessage("UnionAppRawVerify验证签名成功");
				return 0;
			}
			else
			{	
				setErrorCode(ret);
				setErrorMessage("UnionAppRawVerify验证签名失败");
				return ret;
			}
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}
	
	/**
	 * 使用外部签名证书进行验签
	 * @param msg需要验签的原文
	 * @param signedData签名后的结果
	 * @param cert证书
	 * @param iAlgorithm签名算法
	 * @return
	 */
	public int UnionAppRawVerifyWithCert(byte[] msg,String signedData,String cert,int iAlgorithm)
	{
		// Builds the same five-field request as UnionAppRawVerify and uses the same service 881.
		// The only difference is that the certificate text goes under conCertData in place of the
		// name under conBankCode.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		byte[] signedDataByte = null;
		try{
			if(cert == null || cert.length()==0  || signedData == null || signedData.length()==0 || msg.length==0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionRawVerifyWithCert:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,msg,msg.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertData,cert.getBytes(),cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			signedData = UnionTrimCtrlMNAndBlank(signedData);
			signedDataByte = Base64.decode(signedData.getBytes());
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldSign, signedDataByte,signedDataByte.length); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			String simpleFlag="0";
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conFlag2,simpleFlag.getBytes(),1); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,iAlgorithm); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int ret=commWithEsscSvr.UnionBitCommWithEsscSvr("881",reqbuf,reqbuf.length);
			setErrorCode(ret);
			if(ret >= 0)
			{
				setErrorCode(0);
				setErrorMessage("验证签名成功");
				return 0;
			}else{
				setErrorCode(ret);
				setErrorMessage("验证签名失败");
				return ret;
			} 	
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}
	
	/**
	 * 进行P7格式的游离签名
	 * @param msg需要签名的原文
	 * @param appName证书名称
	 * @param iAlgorithm签名算法
	 * @return 签名结果
	 */
	public String UnionAppDetachedSign(byte[] msg,String  appName,int iAlgorithm){
		
		// Builds the same three fields as UnionAppRawSign but sends them to service 882. The
		// reply's conEsscFldSign bytes are returned Base64-encoded, or "" with a nonzero
		// errorCode.
		byte[] signBytes = null;
		String signBase64 = "";
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			if(appName == null || appName.length()==0 ||  msg.length==0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionDetachedSign:: parameter error!");
			}
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,msg,msg.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1; 
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int Len=commWithEsscSvr.UnionBitCommWithEsscSvr("882",reqbuf,reqbuf.length);
			setErrorCode(Len);
			if(Len>=0)
			{
				setErrorCode(0);
				signBytes = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldSign);
				if(signBytes == null)
				{
					setErrorMessage("UnionAppDetachedSign签名失败");
					setErrorCode(-1);
					return "";
				}
				signBase64 = new String(Base64.encode(signBytes));
				setErrorMessage("UnionAppDetachedSign签名成功");
				return signBase64;
			}
			else
			{
				setErrorMessage("UnionAppDetachedSign签名失败");
				setErrorCode(Len);
				return "";
			}

		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}
	}
	
	/**
	 * 进行P7格式的游离验签并返回证书信息
	 * @param msg需要验签的原文
	 * @param signedMsg签名后的结果
	 * @return
	 */
	public UnionCertInfo UnionAppDetachedVerify(byte[] msg,String signedMsg)
	{
		// Sends plaintext, the Base64-decoded signed message and conHsmFldFileBuffer set to "1" to
		// service 883. On an accepted reply, six certificate fields are copied into a new
		// UnionCertInfo. Any failure returns null.
		UnionCertInfo cert=new UnionCertInfo();
		byte[] signedMsgByte = null;
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			if(signedMsg==null || signedMsg.length()==0  || msg == null || msg.length==0){
				setErrorMessage("参数错误");
				throw new Exception("in UnionDetachedVerify:: parameter error!");
			}
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,msg,msg.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			  
			signedMsg = UnionTrimCtrlMNAndBlank(signedMsg);
			signedMsgByte = Base64.decode(signedMsg.getBytes());
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldSign, signedMsgByte,signedMsgByte.length); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			  
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldFileBuffer,"1".getBytes(),1); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
		
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			// Unlike the signing methods, errorCode is not set from len before the branch. Each
			// branch sets it itself.
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("883",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0);
				cert.setSubject(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOsubject)); 
				cert.setSer_number(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOserialNumber));
				cert.setIssuer_subject(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOissuer));
				cert.setStart_time(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOnotBefore));
				cert.setEnd_time(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOnotAfter));
				cert.setBase64Cert(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOcert));
				setErrorMessage("验证签名成功");
				return cert;
			}
			else
			{
				setErrorCode(len);
				setErrorMessage("验证签名失败");
				return null;
			}

		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}
	
	/**
	 * 进行P7格式的关联签名
	 * @param msg需要签名的原文
	 * @param appName证书名称
	 * @param iAlgorithm签名算法
	 * @return 签名结果
	 */
	public String UnionAppAttachedSign(byte[] msg,String  appName,int iAlgorithm){
		// Builds the same three fields as the other signing methods, sent to service 894. The
		// returned Base64 text wraps the reply's conEsscFldSign bytes.
		byte[] signBytes = null;
		String signBase64 = "";
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			if(appName== null || appName.length()==0 || msg.length==0){
				setErrorMessage("参数错误");
				throw new Exception("in UnionAttachedSign:: parameter error!");
			}
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,msg,msg.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1; 
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1; 
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int Len=commWithEsscSvr.UnionBitCommWithEsscSvr("894",reqbuf,reqbuf.length);
			setErrorCode(Len);
			if(Len >= 0)
			{
				setErrorCode(0);
				signBytes = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldSign);
				if(signBytes == null)
				{
					setErrorCode(-1);
					setErrorMessage("UnionAppAttachedSign签名失败");
					return "";
				}
				signBase64 = new String(Base64.encode(signBytes));
				setErrorMessage("UnionAppAttachedSign签名成功");
				return signBase64;
			}else{
				setErrorCode(Len);
				setErrorMessage("UnionAppAttachedSign签名失败");
				return "";
			}

		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}

	}
	
	/**
	 * 进行P7格式的关联验签并返回证书信息
	 * @param signedMsg签名后的结果
	 * @return
	 */
	public UnionCertInfo UnionAppAttachedVerify(String signedMsg){
		// No plaintext field is sent here, only the decoded signed message and the "1" flag,
		// addressed to service 895. The certificate fields of an accepted reply come back in a new
		// UnionCertInfo.
		UnionCertInfo cert=new UnionCertInfo();
		byte[] signedMsgByte = null;
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			if( signedMsg==null || signedMsg.length()==0 ) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppAttachedVerify:: parameter error!");
			}
			
			signedMsg = UnionTrimCtrlMNAndBlank(signedMsg);
			signedMsgByte = Base64.decode(signedMsg.getBytes()); 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldSign, signedMsgByte,signedMsgByte.length); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldFileBuffer,"1".getBytes(),1); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("895",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0);
				
				cert.setSubject(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOsubject)); 
				cert.setSer_number(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOserialNumber));
				cert.setIssuer_subject(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOissuer));
				cert.setStart_time(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOnotBefore));
				cert.setEnd_time(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOnotAfter));
				cert.setBase64Cert(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOcert));
				setErrorMessage("验证签名成功");
				return cert;
			}
			else
			{
				setErrorCode(len);
				setErrorMessage("验证签名失败");
				return null;
			}

		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}

	/**
	 * 进行P7格式的关联验签并获取原文
	 * @param signedMsg签名后的结果
	 * @return
	 */
	public byte[] UnionAttachedVerifyAndGetOrgData(String signedMsg){
		// Sends exactly the request of UnionAppAttachedVerify to the same service 895. After the
		// certificate fields it also reads the reply's plaintext field, and that byte array is the
		// result.
		UnionCertInfo cert=new UnionCertInfo();
		byte[] signedMsgByte = null;
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		byte[] outdata = null;
		int    num    = 0 ;
		try{
			if( signedMsg==null || signedMsg.length()==0 ) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppAttachedVerify:: parameter error!");
			}
			
			signedMsg = UnionTrimCtrlMNAndBlank(signedMsg);
			signedMsgByte = Base64.decode(signedMsg.getBytes()); 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldSign, signedMsgByte,signedMsgByte.length); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldFileBuffer,"1".getBytes(),1); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("895",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0);
				
				cert.setSubject(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOsubject)); 
				cert.setSer_number(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOserialNumber));
				cert.setIssuer_subject(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOissuer));
				cert.setStart_time(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOnotBefore));
				cert.setEnd_time(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOnotAfter));
				cert.setBase64Cert(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOcert));
				
				outdata = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len, EsscFldTagDef.conEsscFldPlainData);
				setErrorMessage("验证签名成功");
				
				return outdata;
			}
			else
			{
				setErrorCode(len);
				setErrorMessage("验证签名失败");
				return null;
			}

		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}

	/**
	 * 对原文进行P7格式数字信封 (DER编码之后，Base64再进行编码)
	 * @param data要进行加密的原文
	 * @param cert要加密的证书
	 * @return 进行Base64编码之后的p7格式数字信封
	 */
	public String UnionAppEnvelopedMessageWithCert(byte[] data,String cert){
		// Sends plaintext and certificate text, two fields, to service 896. The reply's cipher
		// field is returned as text.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		byte[] encDataByte = null;
		String encDataStr = null;
		try{
			if(cert==null || cert.length()==0 || data == null || data.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppEnvelopedMessageWithCert:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,data, data.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1; 
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertData,cert.getBytes(),cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			  
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int Len=commWithEsscSvr.UnionBitCommWithEsscSvr("896",reqbuf,reqbuf.length);
			setErrorCode(Len);
			if(Len >= 0)
			{
				setErrorCode(0);
				encDataByte = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldCiperData);
				if(encDataByte==null)
				{
					setErrorCode(-1);
					setErrorMessage("UnionAppEnvelopedMessageWithCert生成数字信封失败");
					return "";
				}
				// The reply bytes are decoded as GBK. UnionEncryptDataForPBankGRJZASN1Ex later
				// Base64-decodes text produced this way by the name variant.
				encDataStr = new String(encDataByte,"GBK");
				setErrorMessage("UnionAppEnvelopedMessageWithCert生成数字信封成功");
				return encDataStr;
			}
			else
			{
				setErrorCode(Len);
				setErrorMessage("UnionAppEnvelopedMessageWithCert生成数字信封失败");
				return "";
			}
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}
	}
	
	/**
	 * 对原文进行P7格式数字信封 (DER编码之后，Base64再进行编码)
	 * @param data要进行加密的原文
	 * @param appName证书名称
	 * @return 进行Base64编码之后的p7格式数字信封
	 */
	public String UnionAppEnvelopedMessage(byte[] data,String appName){
		// Same service 896 as the certificate variant. Here the recipient is named under
		// conBankCode instead of being given as certificate text under conCertData.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		byte[] encDataByte = null;
		String encDataStr = null;
		try{
			if(appName==null || appName.length()==0 || data == null || data.length == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppEnvelopedMessage:: parameter error!");
			}
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,data, data.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;  
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int Len=commWithEsscSvr.UnionBitCommWithEsscSvr("896",reqbuf,reqbuf.length);
			setErrorCode(Len);
			if(Len >= 0)
			{
				setErrorCode(0);
				encDataByte = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldCiperData);
				if(encDataByte==null)
				{
					setErrorCode(-1);
					setErrorMessage("UnionAppEnvelopedMessage生成数字信封失败");
					return "";
				}
				encDataStr = new String(encDataByte,"GBK");
				setErrorMessage("UnionAppEnvelopedMessage生成数字信封成功");
				return encDataStr;
			}
			else
			{
				setErrorCode(Len);
				setErrorMessage("UnionAppEnvelopedMessage生成数字信封失败");
				return "";
			}
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return "";
		}
	}
	
	/**
	 * 解密P7格式数字信封
	 * @param p7envMess进行Base64编码的数字信封
	 * @param appName证书名称
	 * @return 返回的是二进制数据
	 */
	public byte[] UnionAppDeEnvelopedMessage(String p7envMess,String appName){
		// Sends the Base64 envelope text and the name to service 897 and returns the reply's
		// plaintext field. The result is null with a nonzero errorCode when the exchange fails or
		// the field is absent.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		byte[] dataByte = null;
		try{
			if(p7envMess==null || p7envMess.length()==0 || appName==null || appName.length()==0 ) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppDeEnvelopedMessage:: parameter error!");
			}
			
			// The length passed is the character count of p7envMess. That equals the byte count
			// only while every character is one byte in the default charset, as Base64 text is.
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldCiperData,p7envMess.getBytes(),p7envMess.length());
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;  
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			 
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int Len=commWithEsscSvr.UnionBitCommWithEsscSvr("897",reqbuf,reqbuf.length);
			if(Len >= 0)
			{
				dataByte = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldPlainData);
				if(dataByte!=null)
				{
					setErrorCode(0);
					setErrorMessage("UnionAppDeEnvelopedMessage解密数字信封成功");
				}else{
					setErrorCode(-1);
					setErrorMessage("UnionAppDeEnvelopedMessage解密数字信封失败");
				}
			}else{
				setErrorCode(Len);
				setErrorMessage("UnionAppDeEnvelopedMessage解密数字信封失败");
			} 
			// dataByte is still null on both failure branches, so this single return gives null
			// together with the errorCode set above.
			return dataByte;
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}
	
	/**
	 * 上送证书
	 * @param appName证书名称
	 * @param cert Base64编码证书
	 * @return 0表示成功 ，-1表示失败，1表示证书已经存在
	 */
	public int UnionAppUpLoadCert(String appName, String cert){
		// Sends the name and certificate text to service 870. Reply flag "1" maps to 1 and any
		// other flag to 0. A failed exchange gives -1 while errorCode keeps the exchange code.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    existRet = 0;
		try{
			if(appName == null || appName.length()==0 || cert == null || cert.length()==0 )
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppUpLoadCert:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertData,cert.getBytes(),cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("870",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0); 
				// A reply without conFlag makes new String throw. The catch then returns -1 with
				// errorCode -1.
				String existFlag = new String(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conFlag));
				if(existFlag.equals("1")){
					existRet = 1;
				}else{
					existRet = 0;
				} 
			}else{
				setErrorCode(len);
				existRet = -1;
			}
			return existRet;
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}	
	
	/**
	 * Asks service 877 whether a certificate is stored under appName. It returns 1 when the reply
	 * flag is "1", 0 for any other flag, and -1 when the exchange or a local step fails.
	 */
	public int UnionAppIsCertExist(String appName){
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    existRet = 0;
		try{
			if(appName == null || appName.length()==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in IsCertExist:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("877",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0); 
				String existFlag = new String(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conFlag));
				if(existFlag.equals("1")){
					existRet = 1;
				}else{
					existRet = 0;
				} 
			}else{
				setErrorCode(len);
				existRet = -1;
			}
			return existRet;
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}
	
	/**
	 * Fetches the certificate stored under appName from service 873 and returns the reply's
	 * conCERTINFOcert field Base64-encoded. A failed exchange returns null with the exchange code
	 * and no new message.
	 */
	public String UnionAppDownloadCert(String appName){
		String cert = null;
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    existRet = 0;
		try{
			if(appName == null || appName.length() == 0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppDownloadCert:: parameter error!");
			}
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("873",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0);
				cert = new String(Base64.encode(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOcert)));
				if(cert == null){
					setErrorCode(-1);
					setErrorMessage("下载证书失败");
					return "";
				}
				setErrorMessage("下载证书成功");
				return cert;
			}else{
				setErrorCode(len);
				return null;
			}
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}
	
	/**
	 * Sends certificate text to service 898. An accepted reply fills a new UnionCertInfo with
	 * issuer, subject, serial number, validity bounds and public key.
	 */
	public UnionCertInfo UnionAppDecodeCert(String cert){
		UnionCertInfo certInfo = null;
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			if(cert == null || cert.length() == 0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppDecodeCert:: parameter error!");
			}
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertData,cert.getBytes(),cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int len = commWithEsscSvr.UnionBitCommWithEsscSvr("898",reqbuf,reqbuf.length);
			setErrorCode(len);
			if(len >= 0)
			{
				setErrorCode(0);
				certInfo = new UnionCertInfo();
				certInfo.setIssuer_subject(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOissuer));
				certInfo.setSubject(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOsubject));
				certInfo.setSer_number(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOserialNumber));
				certInfo.setStart_time(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOnotBefore));
				certInfo.setEnd_time(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conCERTINFOnotAfter));
				certInfo.setPk(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conHsmFlducPublicKey));
				
				// A conHsmFldAlgID2 value of "1" is reported as SM2, and every other value as RSA.
				String id = new String(EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conHsmFldAlgID2));
				if(id.equals("1")){
					certInfo.setAlg_id("SM2");
				}else{
					certInfo.setAlg_id("RSA");
				}
				return certInfo;
			}else{
				setErrorCode(len);
				setErrorMessage("解析证书失败");
				return null;
			}
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}
	
	/**
	 * 5. 校验证书关联的证书链
	 * @param appName 证书名称
	 * @return 验证成功为0，验证失败为-1 
	 */
	public int UnionAppCheckCertChain(String appName)
	{
		// Sends the name to service 879 and interprets the reply's conFlag. The result is 0 for a
		// passing chain and -1 for everything else.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    ret    = 0;
		int verifyRet = 0;
		
		try{
			if(appName == null || appName.length() == 0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppCheckCertChain:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			ret=commWithEsscSvr.UnionBitCommWithEsscSvr("879",reqbuf,reqbuf.length);
			if(ret >= 0)
			{
				
				// errorCode becomes 0 as soon as the reply is accepted. A chain that fails the
				// check therefore returns -1 with errorCode 0, and only the return value tells the
				// two cases apart.
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,ret,EsscFldTagDef.conFlag);
				if(verifyRetbyte != null && verifyRetbyte.length > 0)
				{
					// getLenOfFld converts the flag bytes to a number. Value 1 maps to 0 and any
					// other value maps to -1.
					ret = EsscFldTagDef.getLenOfFld(verifyRetbyte,0,verifyRetbyte.length) ;
					if(ret == 1){
						verifyRet = 0;
					}else{
						verifyRet = -1;
					}
				}
				else
				{
					setErrorCode(-1);
					verifyRet = -1;
				}
			}else{
				setErrorCode(ret);
				verifyRet = -1;
			}
		}catch(Exception e){
			verifyRet = -1;
			setErrorCode(-1);
			setErrorMessage(e.toString());
		}
		return verifyRet;
	}	
	
	/**
	 * 5. 校验证书关联的证书链
	 * @param cert 证书
	 * @return 验证成功为0，验证失败为-1 
	 */
	public int UnionAppCheckCertChainC(String cert) 
	{
		// Identical to UnionAppCheckCertChain, including service 879 and the flag mapping. Only
		// the input differs: certificate text is sent under conCertData instead of the name under
		// conBankCode.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0;
		int    ret    = 0;
		int    verifyRet = 0;
		
		try{
			if(cert == null || cert.length() == 0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppCheckCertChainC:: parameter error!");
			}
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertData,cert.getBytes(),cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			ret=commWithEsscSvr.UnionBitCommWithEsscSvr("879",reqbuf,reqbuf.length);
			if(ret >= 0)
			{
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,ret,EsscFldTagDef.conFlag);
				if(verifyRetbyte != null && verifyRetbyte.length > 0){
					ret = EsscFldTagDef.getLenOfFld(verifyRetbyte,0,verifyRetbyte.length) ;
					if(ret == 1){
						verifyRet = 0;
					}else{
						verifyRet = -1;
					}
				}else{
					setErrorCode(-1);
					verifyRet = -1;
				}
			}else{
				setErrorCode(ret);
				verifyRet = -1;
			}
		}catch(Exception e){
			verifyRet = -1;
			setErrorCode(-1);
			setErrorMessage(e.toString());
		}
		return verifyRet;
	}
	
	/**
	 * 6. 校验证书是否被吊销
	 * @param appName证书名称
	 * @return 没有被吊销返回0,被吊销返回1，验证失败返回负值
	 */
	public int UnionAppCheckCertCRL(String appName)
	{
		// Sends the name to service 878 and interprets the reply's conFlag.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    ret    = 0;
		int verifyRet = 0;
		
		try{
			if(appName == null || appName.length() == 0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in checkCertCRL:: parameter error!");
			}
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			ret=commWithEsscSvr.UnionBitCommWithEsscSvr("878",reqbuf,reqbuf.length);
			// A failed exchange returns its own negative code here. The chain check instead
			// flattens every failure to -1.
			if(ret < 0){
				setErrorCode(ret);
				verifyRet = ret;
			}else{
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,ret,EsscFldTagDef.conFlag);
				if(verifyRetbyte != null && verifyRetbyte.length > 0){
					ret = EsscFldTagDef.getLenOfFld(verifyRetbyte,0,verifyRetbyte.length) ;
					// Flag value 1 is returned as 1, which the doc comment reads as revoked. Every
					// other value is returned as 0, and a missing flag field gives -1.
					if(ret == 1){
						verifyRet = 1;
					}else{
						verifyRet = 0;
					}
				}else{
					setErrorCode(-1);
					verifyRet = -1;
				}
			}
		}catch(Exception e){
			verifyRet = -1;
			setErrorCode(-1);
			setErrorMessage(e.toString());
		}
		return verifyRet;
	}
	
	/**
	 * 6. 校验证书是否被吊销
	 * @param cert证书
	 * @return 没有被吊销返回0,被吊销返回1，验证失败返回负值
	 */
	public int UnionAppCheckCertCRLC(String cert)
	{
		// Uses the same service 878 and mapping as UnionAppCheckCertCRL, but sends certificate
		// text under conCertData.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    ret    = 0;
		int verifyRet = 0;
		
		try{
			if(cert == null || cert.length() == 0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppCheckCertCRLC:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertData,cert.getBytes(),cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			ret=commWithEsscSvr.UnionBitCommWithEsscSvr("878",reqbuf,reqbuf.length);
			if(ret < 0){
				setErrorCode(ret);
				verifyRet = ret;
			}else{
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,ret,EsscFldTagDef.conFlag);
				if(verifyRetbyte != null && verifyRetbyte.length > 0){
					ret = EsscFldTagDef.getLenOfFld(verifyRetbyte,0,verifyRetbyte.length) ;
					if(ret == 1){
						verifyRet = 1;
					}else{
						verifyRet = 0;
					}
				}else{
					setErrorCode(-1);
					verifyRet = -1;
				}
			}
		}catch(Exception e){
			verifyRet = -1;
			setErrorCode(-1);
			setErrorMessage(e.toString());
		}
		return verifyRet;
	}
	
	/**
	 * 7. 验证证书是否有效
	 * @param appName证书名称
	 * @return 验证成功为0，验证失败小于0
	 */
	public int UnionAppVerifyCert(String appName) 
	{
		// Sends the name to service 876. The number converted from the reply flag is returned
		// unchanged rather than mapped, so a flag value of 2 would come back as 2.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    ret    = 0;
		int verifyRet = 0;

		try {
			if (appName == null || appName.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppVerifyCert:: parameter error!");
			}
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(
					EsscFldTagDef.conBankCode, appName.getBytes(), appName
							.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num += 1;

			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp,
					esscPort, timeOut, gunionIDOfEsscAPI);
			ret = commWithEsscSvr.UnionBitCommWithEsscSvr("876", reqbuf,
					reqbuf.length);
			if (ret >= 0) {
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef
						.UnionReadSpecFldFromBytes(
								commWithEsscSvr.bytereturnPackage, ret,
								EsscFldTagDef.conFlag);
				if (verifyRetbyte != null && verifyRetbyte.length > 0) {
					verifyRet = EsscFldTagDef.getLenOfFld(verifyRetbyte, 0,
							verifyRetbyte.length);
				} else {
					verifyRet = -1;
					setErrorCode(-1);
				}
			} else {
				verifyRet = ret;
				setErrorCode(verifyRet);
			}
			
		} catch (Exception e) {
			verifyRet = -1;
			setErrorCode(verifyRet);
			setErrorMessage(e.toString());
		}

		return verifyRet;
	}
	
	/**
	 * 7. 验证证书是否有效
	 * @param cert证书
	 * @return 验证成功为0，验证失败小于0
	 */
	public int UnionAppVerifyCertC(String cert) 
	{
		// Uses the same service 876 and handling as UnionAppVerifyCert, but sends certificate text
		// under conCertData.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    ret    = 0;
		int verifyRet = 0;

		try {
			if (cert == null || cert.length() == 0) {
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppVerifyCertC:: parameter error!");
			} 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertData, cert.getBytes(), cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf = UnionStr.bytescat(reqbuf, tbuf);
			
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
			ret = commWithEsscSvr.UnionBitCommWithEsscSvr("876", reqbuf, reqbuf.length);
			if (ret >= 0) {
				setErrorCode(0);
				byte[] verifyRetbyte = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage, ret, EsscFldTagDef.conFlag);
				if (verifyRetbyte != null && verifyRetbyte.length > 0) {
					verifyRet = EsscFldTagDef.getLenOfFld(verifyRetbyte, 0, verifyRetbyte.length);
				} else {
					verifyRet = -1;
					setErrorCode(-1);
				}
			} else {
				verifyRet = ret;
				setErrorCode(verifyRet);
			}
		} catch (Exception e) {
			verifyRet = -1;
			setErrorCode(verifyRet);
			setErrorMessage(e.toString());
		}
		return verifyRet;
	}
	
	/**
	 * Sends plaintext, certificate text, conFlag2 "0" and fillMode to service 984, with fillMode
	 * carried in the algorithm-id field. It returns the raw cipher bytes without Base64.
	 */
	public byte[] UnionAppEncryptWithCert(byte[] data,String cert,int fillMode) 
	{
		
		byte[] reqbuf = new byte[0];
		byte[] outdata = null;
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			if(cert == null || cert.length()==0 || data == null || data.length==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppEncryptWithCert:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,data,data.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertData,cert.getBytes(),cert.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			String simpleFlag="0";
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conFlag2,simpleFlag.getBytes(),1); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			  
			tbuf  = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,fillMode); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("984", reqbuf, reqbuf.length);
			if(Len >= 0)
			{ 
				 
				outdata = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldCiperData);
				if(outdata==null)
				{
					setErrorCode(-1);
					setErrorMessage("证书公钥加密失败");
					return null;
				}
				setErrorCode(0);
				setErrorMessage("证书公钥加密成功");
				return outdata;
			}
			else
			{
				setErrorCode(Len);
				setErrorMessage("证书公钥加密失败");
				return null;
			}
		}
		catch(Exception e)
		{
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}
	
	/**
	 * Builds the same four fields and uses the same service 984 as UnionAppEncryptWithCert. The
	 * only difference is that the name goes under conBankCode instead of certificate text.
	 */
	public byte[] UnionAppPKEncrypt(byte[] data,String appName,int fillMode) 
	{
		byte[] reqbuf = new byte[0];
		byte[] outdata = null;
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			if(appName == null || appName.length()==0 || data == null || data.length==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppPKEncrypt:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldPlainData,data,data.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;  
			
			String simpleFlag="0";
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conFlag2,simpleFlag.getBytes(),1); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			  
			tbuf  = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,fillMode); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("984", reqbuf, reqbuf.length);
			if(Len >= 0)
			{
				 
				outdata = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldCiperData);
				if(outdata==null)
				{
					setErrorCode(-1);
					setErrorMessage("证书公钥加密失败");
					return null;
				}
				setErrorCode(0);
				setErrorMessage("证书公钥加密成功");
				return outdata;
			}
			else
			{
				setErrorCode(Len);
				setErrorMessage("证书公钥加密失败");
				return null;
			}
		}
		catch(Exception e)
		{
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}

	/**
	 * The input goes under the cipher field, with the name, conFlag2 "0" and fillMode, to service
	 * 985. The reply's plaintext field is returned as raw bytes.
	 */
	public byte[] UnionAppVKDecrypt(byte[] data,String appName,int fillMode) 
	{
		byte[] reqbuf = new byte[0];
		byte[] outdata = null;
		byte[] tbuf   = null;
		int    num    = 0 ;
		try{
			if(appName == null || appName.length()==0 || data == null || data.length==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionAppVKDecrypt:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldCiperData,data,data.length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;  
			
			String simpleFlag="0";
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conFlag2,simpleFlag.getBytes(),1); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			  
			tbuf  = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,fillMode); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("985", reqbuf, reqbuf.length);
			if(Len >= 0)
			{
				 
				outdata = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,Len,EsscFldTagDef.conEsscFldPlainData);
				if(outdata==null)
				{
					setErrorCode(-1);
					setErrorMessage("证书私钥解密失败");
					return null;
				}
				setErrorCode(0);
				setErrorMessage("证书私钥解密成功");
				return outdata;
			}
			else
			{
				setErrorCode(Len);
				setErrorMessage("证书私钥解密失败");
				return null;
			}
		}
		catch(Exception e)
		{
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}
	}
	
	/** 
	 * 删除证书名称对应的证书
	 * @param appName
	 *
	 */
	public int UnionAppDeleteCert(String appName)
	{
		// Sends the name to service 888. It returns 0 on an accepted reply, or the exchange's
		// negative code, which errorCode also holds.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    len = 0 ;
		try{
			if(appName == null || appName.length()==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in IsCertExist:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conBankCode,appName.getBytes(),appName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			  
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			len=commWithEsscSvr.UnionBitCommWithEsscSvr("888",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0);
				return 0;
			}else{
				setErrorCode(len);
				return len;
			}
		}
		catch(Exception e)
		{
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}
	
	/** 
	 * 删除证书DN对应的证书
	 * @param sCertDN
	 *
	 */
	public int UnionDeleteCertByDN(String sCertDN)
	{
		// Uses the same service 888 as UnionAppDeleteCert, but identifies the certificate by its
		// DN under conCertDN.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    len = 0 ;
		try{
			if(sCertDN == null || sCertDN.length()==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in IsCertExist:: parameter error!");
			}
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conCertDN,sCertDN.getBytes(),sCertDN.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			  
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			len=commWithEsscSvr.UnionBitCommWithEsscSvr("888",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0);
				return 0;
			}else{
				setErrorCode(len);
				return len;
			}
			
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}
	
	/** 
	 * 上送用的 CRL 文件
	 * @param reqFileName
	 * @return
	 */
	public int UnionUploadCrlFile(String reqFileName)
	{
		// Sends the file's name and size as fields and hands its path to the file-sending exchange
		// under service 625. It returns 0 or the negative exchange code.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    len = 0 ;
		int    filebytes = 0 ;
		
		try{
			if(reqFileName == null || reqFileName.length()==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionUploadCrlFile:: parameter error!");
			}
			
			File f = new File(reqFileName);
			if(!f.exists())
				throw new Exception("in UnionUploadCrlFile:: reqFileName"+reqFileName+"does not exist!");
			
			// The file length is cast to int. The name field gets f.getName() without the
			// directory, while the full path goes to the exchange so it can send the content.
			filebytes = (int)f.length();
			String fileName=f.getName();
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldFileName,fileName.getBytes(),fileName.getBytes().length);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			
			// The size travels as an integer field under conEsscFldResID.
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldResID,filebytes); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1; 
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			len=commWithEsscSvr.UnionBitCommWithEsscSvrWithFile("625",reqbuf,reqbuf.length,reqFileName,"");
			if(len >= 0)
			{
				setErrorCode(0);
				return 0;
			}else{
				setErrorCode(len);
				return len;
			}
			
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}
	
	/** 
	 * 删除 CRL
	 * @return
	 */
	public int UnionDeleteCRL()
	{
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    len = 0 ;
		try{

			// num is still 0, so the request consists of the count field alone, sent to service
			// 626.
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			len=commWithEsscSvr.UnionBitCommWithEsscSvr("626",reqbuf,reqbuf.length);
			if(len >= 0)
			{
				setErrorCode(0);
				return 0;
			}else{
				setErrorCode(len);
				return len;
			}
			
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return -1;
		}
	}
	
	/** 
	 * 计算文件的HASH
	 * @reqFileName  文件名
	 * @iAlgorithm   算法
	 * @return       字节流
	 */
	public byte[] UnionCalFileHash(String reqFileName,int iAlgorithm){
		// Sends the algorithm id and the file size, then the file content through the file-sending
		// exchange, to service 889. It returns the reply's digest field.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    len = 0 ;
		int    filebytes = 0 ;
		byte[] hashdata=null;
		try{
			if(reqFileName == null || reqFileName.length()==0)
			{
				setErrorMessage("参数错误");
				throw new Exception("in UnionCalFileHash:: parameter error!");
			}
			
			File f = new File(reqFileName);
			if(!f.exists())
				throw new Exception("in UnionCalFileHash:: reqFileName"+reqFileName+"does not exist!");
			
			filebytes = (int)f.length();
			
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldResID,filebytes); 
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1; 
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			len=commWithEsscSvr.UnionBitCommWithEsscSvrWithFile("889",reqbuf,reqbuf.length,reqFileName,"");
			if(len >= 0)
			{
				hashdata = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conEsscFldHashDegist);
				setErrorCode(0);
				return hashdata;
			}else{
				setErrorCode(len);
				return null;
			}
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}	
	}
	
	/** 
	 * 计算大报文的HASH
	 * @LargePackage  大报文
	 * @iAlgorithm   算法
	 * @return       字节流
	 */
	public byte[] UnionCalLargePackageHash(byte[] LargePackage,int LargePackageLen,int iAlgorithm){
		// Uses the same service 889 and fields as UnionCalFileHash, but the content comes from
		// memory. LargePackageLen serves both as the size field and as the amount handed to the
		// exchange.
		byte[] reqbuf = new byte[0];
		byte[] tbuf   = null;
		int    num    = 0 ;
		int    len = 0 ;
		byte[] hashdata=null;
		try{
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conHsmFldAlgID,iAlgorithm);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1;
			 
			tbuf = EsscFldTagDef.UnionBitPutFldIntoStr(EsscFldTagDef.conEsscFldResID,LargePackageLen);
			reqbuf = UnionStr.bytescat(reqbuf,tbuf);
			num += 1; 
			
			
			tbuf = EsscFldTagDef.printCStyle(EsscFldTagDef.FLD_NUM_LEN, num).getBytes();
			reqbuf  = UnionStr.bytescat(reqbuf,tbuf);
			
			CommWithEsscSvr commWithEsscSvr =new CommWithEsscSvr(esscIp,esscPort,timeOut,gunionIDOfEsscAPI);
			len=commWithEsscSvr.UnionBitCommWithEsscSvrWithLargePackage("889",reqbuf,reqbuf.length,LargePackage,LargePackageLen);
			if(len >= 0)
			{
				hashdata = EsscFldTagDef.UnionReadSpecFldFromBytes(commWithEsscSvr.bytereturnPackage,len,EsscFldTagDef.conEsscFldHashDegist);
				setErrorCode(0);
				return hashdata;
			}else{
				setErrorCode(len);
				return null;
			}
		}catch(Exception e){
			setErrorMessage(e.toString());
			setErrorCode(-1);
			return null;
		}	
	}
	
	
	
	/**
	 * 生成如下结构的ASN1编码
     *version
     * organizationCode[0]
     * ServerInfo[1]
     * timeStr[2]
	 *encryptedData[3]
	 *signature[4]
	 *  
	 * @param version
	 * @param organizationCode
	 * @param serverInfo
	 * @param timeStr
	 * @param encryptedData
	 * @param signature
	 * @return
	 */
	public byte[] UnionFormPBankGRJZEncryptDataASN1(
			int version,
			byte[] organizationCode, 
			byte[] serverInfo,
			byte[] timeStr, 
			byte[] encryptedData,
			byte[] signature) 
	{
		// Builds a DER SEQUENCE of INTEGER version, OCTET STRING organization code, OCTET STRING
		// server info, UTCTime time, and two OCTET STRINGs for signature and encrypted data.
		// Validation failures return null with errorCode -1 to -5. A successful build leaves
		// errorCode untouched.
		int organizationCodeLen = 0;
		int serverInfoLen = 0;
		int timeStrLen = 0;
		
		byte[] outbuf = null;
		byte[] buf = null;

		byte[] versionder = null;
		int versionderLen = 0;
		
		byte[] organizationCodeDer = null;
		int organizationCodeDerLen = 0;
		
		byte[] serverInfoDer = null;
		int serverInfoDerLen = 0;
		
		byte[] timeStrDer = null;
		int timeStrDerLen = 0;
		
		int encryptedDataLen = 0 ;
		int signatureLen = 0;
		int len = 0;

		// Null encrypted data or signature is rejected with -1 before any length is read.
		if (encryptedData == null || signature == null) {
			this.setErrorCode(-1);
			this.setErrorMessage("参数错误");
			return null;
		}
		encryptedDataLen = encryptedData.length;
		signatureLen = signature.length;
		
		// Encrypted data above 4193280 bytes or a signature above 1024 bytes gives -2.
		if(encryptedDataLen >4193280||signatureLen>1024){
			this.setErrorCode(-2);
			this.setErrorMessage("参数错误");
			return null;
		}
		
		// version must fit the single content byte of the INTEGER built below, so anything outside
		// 0 to 255 gives -3.
		if(version <0||version>255){
			this.setErrorCode(-3);
			this.setErrorMessage("参数错误");
			return null;
		}

		organizationCodeLen = organizationCode.length;
		serverInfoLen = serverInfo.length;
		timeStrLen = timeStr.length;
		
		// Both text fields must be 1 to 40 bytes, which keeps each length within one short-form
		// DER length byte. timeStr must be exactly 14 bytes. Any violation gives -4.
		if (organizationCodeLen <=0||organizationCodeLen>40||serverInfoLen <=0||serverInfoLen>40||timeStrLen!=14 ) {
			this.setErrorCode(-4);
			this.setErrorMessage("参数错误");
			return null;
		}

		// 0x17 is the DER UTCTime tag and 0x0D is its length of 13. That makes 15 bytes in all
		// (tag, length, 13 content bytes), the figure added into the sequence length below.
		timeStrDerLen = 15;
		timeStrDer = new byte[timeStrDerLen];
		timeStrDer[0] = (byte)0x17;
		timeStrDer[1] = (byte)0x0D;
		timeStrDer = UnionStr.bytesInit((byte) 0x17);
		timeStrDer = UnionStr.bytescat((byte) 0x0D, timeStrDer);
		// UnionConvertBeiJinTime2CrtTimeZ converts the 14-byte input, and its result becomes the
		// UTCTime content. A null result is rejected with -5.
		String tt = UnionStr.UnionConvertBeiJinTime2CrtTimeZ(new String(timeStr));
		if(tt==null){
			this.setErrorCode(-5);
			this.setErrorMessage("timeStr参数错误");
			return null;
		}
		timeStrDer = UnionStr.bytescat(tt.getBytes(), timeStrDer);
		
		// INTEGER encoding: tag 0x02, length 1, one content byte. Version 3 becomes 02 01 03.
		versionderLen = 3;
		versionder = new byte[versionderLen];
		versionder[0] = 0x02;
		versionder[1] = 0x01;
		versionder[2] = (byte) version;
		
		// OCTET STRING encoding: tag 0x04, the one-byte length checked above, then the bytes. A
		// 6-byte code becomes 8 bytes: 04 06 followed by the 6 bytes.
		organizationCodeDer = new byte[organizationCodeLen + 2];
		organizationCodeDer[0] = 0x04;
		organizationCodeDer[1] = (byte) organizationCodeLen;
		System.arraycopy(organizationCode, 0,organizationCodeDer, 2, organizationCodeLen);
		organizationCodeDerLen = organizationCodeLen+2;

		serverInfoDer = new byte[serverInfoLen + 2];
		serverInfoDer[0] = 0x04;
		serverInfoDer[1] = (byte) serverInfoLen;
		System.arraycopy(serverInfo, 0,serverInfoDer, 2, serverInfoLen);
		serverInfoDerLen = serverInfoLen+2;
		
		// Builds the tail of two OCTET STRINGs whose lengths come from UnionAsn1Len, since the
		// encrypted data may need a multi-byte length. The result must match the parser's order,
		// which reads the signature before the encrypted data.
		outbuf = UnionStr.bytesInit((byte) 0x04);
		outbuf = UnionStr.bytescat(UnionStr.UnionAsn1Len(signatureLen), outbuf);
		outbuf = UnionStr.bytescat(signature, outbuf);
		outbuf = UnionStr.bytescat((byte) 0x04, outbuf);
		outbuf = UnionStr.bytescat(UnionStr.UnionAsn1Len(encryptedDataLen), outbuf);
		outbuf = UnionStr.bytescat(encryptedData, outbuf);
		buf = UnionStr.bytesInit((byte) 0x30);
		
		// Content length of the SEQUENCE. Example: version 3, codes of 6 and 10 bytes giving 8 and
		// 12, and time 15 add up to 38, plus the whole tail.
		len = versionderLen+organizationCodeDerLen+serverInfoDerLen+timeStrDerLen+outbuf.length;
		
		// The 0x30 header and this length come first, then version, the two codes and the time.
		// The tail is joined after them to complete the record.
		buf = UnionStr.bytescat(UnionStr.UnionAsn1Len(len), buf);
		buf = UnionStr.bytescat(versionder,buf); 
		buf = UnionStr.bytescat(organizationCodeDer,buf);
		buf = UnionStr.bytescat(serverInfoDer,buf);
		buf = UnionStr.bytescat(timeStrDer,buf);
		
		outbuf = UnionStr.bytescat(outbuf,buf);

		return outbuf;
	}
	
	
	public UnionPBankGRJZInfo UnionParsePBankGRJZEncryptDataASN1(byte[] inbuf){
		// location is a one-slot array through which the DER helpers report how far to advance.
		// offset walks forward through inbuf by those amounts.
		int offset = 0;
		int[] location = new int[1];
		byte[] buf = null;
		
		UnionPBankGRJZInfo info = new UnionPBankGRJZInfo();
		
		// The input must start with the SEQUENCE tag 0x30 and be at least 184 bytes long,
		// otherwise -1.
		if ((inbuf == null || inbuf[0] != (byte) 0x30)||inbuf.length<184) {
			this.setErrorCode(-1);
			this.setErrorMessage("inbuf参数错误1");
			return null;
		}
		
		// Steps past the tag byte. UnionFetchLenOfDerVal then reports through location[0] how far
		// to move past the length, leaving offset on the first element.
		offset++;
		if (UnionStr.UnionFetchLenOfDerVal(inbuf, offset, inbuf.length - offset,
				location) < 0) {
			this.setErrorCode(-2);
			this.setErrorMessage("参数错误2");
			return null;
		}
		offset += location[0];
		// The INTEGER version is optional. It is read only when the next byte is 0x02; otherwise
		// version stays 0.
		info.setVersion(0);
		if (inbuf[offset] == (byte) 0x02) {
			if ((buf = UnionStr.UnionGetNextValOfDer(inbuf, offset, inbuf.length - offset,
					(byte) 0x02, location)) == null) {
				this.setErrorCode(-3);
				this.setErrorMessage("参数错误3");
				return null;
			}
			// Only the first content byte is taken as the version, unsigned as it was written.
			info.setVersion(buf[0]&0xFF);
			offset += location[0];
		}
		
		
		// Each later element must carry its expected tag. A mismatch makes UnionGetNextValOfDer
		// return null, and parsing stops with that step's own code, -4 through -9.
		if ((buf = UnionStr.UnionGetNextValOfDer(inbuf, offset, inbuf.length - offset,
				(byte) 0x04, location)) == null) {
			this.setErrorCode(-4);
			this.setErrorMessage("参数错误4");
			return null;
		}
		info.setOrganizationCode(new String(buf));
		offset += location[0];
		
		if ((buf = UnionStr.UnionGetNextValOfDer(inbuf, offset, inbuf.length - offset,
				(byte) 0x04, location)) == null) {
			this.setErrorCode(-5);
			this.setErrorMessage("参数错误5");
			return null;
		}
		info.setServerInfo(new String(buf));
		offset += location[0];
		
		if ((buf = UnionStr.UnionGetNextValOfDer(inbuf, offset, inbuf.length - offset,
				(byte) 0x17, location)) == null) {
			this.setErrorCode(-6);
			this.setErrorMessage("参数错误6");
			return null;
		}
		offset += location[0];
		String timeStr = null;
		// UnionConvertCrtTimeZtoBeiJin turns the UTCTime content back into the caller's time
		// format. The result is kept only when that conversion succeeds, otherwise -7.
		if((timeStr = UnionStr.UnionConvertCrtTimeZtoBeiJin(new String(buf)))==null){
			this.setErrorCode(-7);
			this.setErrorMessage("参数错误7");
			return null;
		}
		info.setTimeStr(timeStr);
		
		
		if ((buf = UnionStr.UnionGetNextValOfDer(inbuf, offset, inbuf.length - offset,
				(byte) 0x04, location)) == null) {
			this.setErrorCode(-8);
			this.setErrorMessage("参数错误8");
			return null;
		}
		offset += location[0];
		
		// Signature and encrypted data are stored as Base64 text. The decrypt method passes the
		// signature on as text and decodes the data again.
		info.setSignature(new String (Base64.encode(buf)));
		
		if ((buf = UnionStr.UnionGetNextValOfDer(inbuf, offset, inbuf.length - offset,
				(byte) 0x04, location)) == null) {
			this.setErrorCode(-9);
			this.setErrorMessage("参数错误9");
			return null;
		}
		
		info.setEncryptedData(new String (Base64.encode(buf)));
		
		return info;
	}
	
	
	public byte[] UnionEncryptDataForPBankGRJZASN1Ex(
			String encAppName,String signAppName,
			int version,
			byte[] organizationCode,
			byte[] serverInfo,
			byte[] timeStr,
			byte[] data) 
	{          
		// Envelopes the data for encAppName, signs the header fields plus the envelope with
		// signAppName, and frames everything as DER. It returns null when any step leaves
		// errorCode nonzero.
		int ret = 0;
		
		String sign = null;
		// Algorithm id 2 is used both for signing here and for verification in
		// UnionDecryptDataForPBankGRJZASN1Ex. Changing one side alone would make verification
		// fail.
		int iAlgorithm = 2;
		String base64encdata = null;
		byte[] encdata = null;
		byte[] buf = new byte[0];
        byte[] tmp = null;
        byte[] outbuf = null;
        
		String base64sign = null;
		byte[] signdata = null;
		// Only negative versions are rejected at this point. Values above 255 reach the builder,
		// which then sets -3.
		if(version<0){
			this.setErrorCode(-1);
			this.setErrorMessage("in UnionEncryptDataForPBankGRJZASN1Ex::para err");
			return null; 
		}
		
		// UnionAppEnvelopedMessage sets errorCode on every path, so checking errorCode reflects
		// this call's own outcome.
		base64encdata = this.UnionAppEnvelopedMessage(data,encAppName);

		if( this.getErrorCode()!=0){
			this.setErrorMessage("in UnionEncryptDataForPBankGRJZASN1Ex 生成数字信封失败");
			return null; 
		}

		// The envelope comes back as Base64 text and is decoded to raw bytes. Those bytes are what
		// get signed and embedded.
		encdata = Base64.decode(base64encdata);

		// The signed content is the decimal version text, organizationCode, serverInfo, timeStr
		// and the envelope bytes, joined with the same bytescat sequence the decrypt side repeats.
		// For example, version 12 contributes the two bytes "12".
		tmp = Integer.toString(version).getBytes();
		buf = UnionStr.bytescat(tmp,buf);
		buf = UnionStr.bytescat(organizationCode,buf);
		buf = UnionStr.bytescat(serverInfo,buf);
		buf = UnionStr.bytescat(timeStr,buf);
		buf = UnionStr.bytescat(encdata,buf);
		
		base64sign = this.UnionAppRawSign(buf,iAlgorithm,signAppName);
		if( this.getErrorCode()!=0){
			this.setErrorMessage("in UnionEncryptDataForPBankGRJZASN1Ex 签名失败");
			return null; 
		}
		
		signdata = Base64.decode(base64sign);
		// The builder sets errorCode only when it rejects input. After a successful build, the 0
		// left by UnionAppRawSign is still in place, so the check below passes.
		outbuf = this.UnionFormPBankGRJZEncryptDataASN1(version,organizationCode,serverInfo,timeStr,encdata,signdata);
		if(this.getErrorCode()!=0){
			this.setErrorMessage("in UnionEncryptDataForPBankGRJZASN1Ex UnionFormPBankGRJZEncryptDataASN1 失败");
			return null;
		}
	
		return  outbuf;
	}

	
	public UnionPBankGRJZInfo UnionDecryptDataForPBankGRJZASN1Ex(
			String encAppName,String signAppName,byte[] inbuf) 
	{        
		// Parses the record, verifies the signature with signAppName, then opens the envelope with
		// encAppName. It returns the parsed record with the plaintext attached, or null.
		int ret = 0;

		int iAlgorithm = 2;
		
		String base64encdata = null;
		byte[] encdata = null;
		byte[] orgdata = null;
        byte[] tmp = null;
        byte[] buf = new byte[0];
        int version = 0;
        String organizationCode = null;
        String serverInfo = null;
        String timeStr = null;
        String signature = null;
        UnionPBankGRJZInfo info = null;
         
        info = this.UnionParsePBankGRJZEncryptDataASN1(inbuf);
		// The parser sets errorCode only when it fails, so it is judged by its null result.
		if(info==null){
			this.setErrorMessage("in UnionDecryptDataForPBankGRJZASN1Ex UnionParsePBankGRJZEncryptDataASN1失败");
			return null; 	
		}

		 
		// The envelope bytes are recovered from the Base64 text the parser stored.
		encdata = Base64.decode(info.getEncryptedData());
		version = info.getVersion();
		organizationCode = info.getOrganizationCode();
		serverInfo = info.getServerInfo();
		signature = info.getSignature();
		timeStr= info.getTimeStr();
		
        // Rebuilds the signed content with the same calls as the encrypt side. Verification
        // succeeds only if the parsed fields reproduce the exact signed bytes, so codes and time
        // must come back unchanged through String and time conversion.
        tmp = Integer.toString(version).getBytes();
        buf = UnionStr.bytescat(tmp,buf);
        buf = UnionStr.bytescat(organizationCode.getBytes(),buf);
        buf = UnionStr.bytescat(serverInfo.getBytes(),buf);
        buf = UnionStr.bytescat(timeStr.getBytes(),buf);
        buf = UnionStr.bytescat(encdata,buf);
		// Success is judged by errorCode, which UnionAppRawVerify sets to 0 only when the exchange
		// accepts the signature.
		ret = this.UnionAppRawVerify(buf, signature, signAppName, iAlgorithm);
		if(this.getErrorCode()!=0){
			this.setErrorMessage("in UnionDecryptDataForPBankGRJZASN1Ex 验签失败");
			return null; 
		}
		
		// UnionAppDeEnvelopedMessage expects Base64 text, so the bytes are encoded again before
		// the envelope is opened.
		base64encdata = new String(Base64.encode(encdata));
		orgdata = this.UnionAppDeEnvelopedMessage(base64encdata,encAppName);
		if(this.getErrorCode()!=0){
			this.setErrorMessage("in UnionDecryptDataForPBankGRJZASN1Ex 解密数字信封失败");
			return null; 
		}
		
		// Attaches the plaintext to the parsed record, which then carries both the header fields
		// and the data.
		info.setData(orgdata);
		
		return info;
	}
	
	public int UnionEncryptDataForPBankGRJZASN1(
			String encAppName,String signAppName,
			int version,
			byte[] organizationCode,
			byte[] serverInfo, 
			byte[] timeStr, 
			String zipFileName, 
			String resultFileName) 
	{
		
		
		// File wrapper around UnionEncryptDataForPBankGRJZASN1Ex. It reads zipFileName whole and
		// writes the DER record to resultFileName; the return value is 0, or -1 when a check, the
		// encryption, or reading or writing a file fails.
		File f = new File(zipFileName);
		if(!f.exists()){
			this.setErrorCode(-1);
			this.setErrorMessage("参数错误 文件不存在");
			return -1;
		}
		// Accepted sizes are 1 to 4193280 bytes. The whole file is then read into one array.
		int filebytes = (int)f.length();
		if(filebytes<=0||filebytes>4193280){
			this.setErrorCode(-1);
			this.setErrorMessage("参数错误 文件大小超过4M");
			return -1;
		}
		byte[] filecontent = new byte[filebytes];
		byte[] outdata = new byte[filebytes+1024];
		
		try {
			FileInputStream in = new FileInputStream(zipFileName);
			in.read(filecontent);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.setErrorCode(-1);
			this.setErrorMessage(e.toString());
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			this.setErrorCode(-1);
			this.setErrorMessage(e.toString());
			return -1;
		}
		
		// The full file content becomes the enveloped data. The returned DER record is what gets
		// written to resultFileName.
		outdata = this.UnionEncryptDataForPBankGRJZASN1Ex(encAppName,signAppName,version,organizationCode,serverInfo,timeStr,filecontent);
		if(this.getErrorCode()!=0){
			this.setErrorMessage("in UnionEncryptDataForPBankGRJZASN1 UnionEncryptDataForPBankGRJZASN1Ex 失败");
			return -1; 
		}
		
		try {
			// FileOutputStream creates resultFileName or overwrites an existing file.
			FileOutputStream out = new FileOutputStream(resultFileName);
			out.write(outdata);
			out.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.setErrorCode(-1);
			this.setErrorMessage(e.toString());
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			this.setErrorCode(-1);
			this.setErrorMessage(e.toString());
			return -1;
		}
		
		return 0;
	}
	
	
	public UnionPBankGRJZInfo UnionDecryptDataForPBankGRJZASN1(String encAppName,String signAppName,String encdataFileName,String resultFileName) {
		
		// File counterpart of UnionDecryptDataForPBankGRJZASN1Ex. It reads the record from
		// encdataFileName, verifies and opens it, writes the plaintext to resultFileName, and
		// returns the parsed record, or null with errorCode set on any failure.
		UnionPBankGRJZInfo info = null;
		
		File f = new File(encdataFileName);
		if(!f.exists()){
			this.setErrorCode(-1);
			this.setErrorMessage("参数错误 文件不存在");
			return null;
		}
		int filebytes = (int)f.length();
		// Accepted sizes are 1 to 4194304 bytes.
		if(filebytes<=0||filebytes>4194304){
			this.setErrorCode(-1);
			this.setErrorMessage("参数错误 文件大小超过4M");
			return null;
		}
		byte[] filecontent = new byte[filebytes];
		
		try {
			FileInputStream in = new FileInputStream(encdataFileName);
			in.read(filecontent);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.setErrorCode(-1);
			this.setErrorMessage(e.toString());
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			this.setErrorCode(-1);
			this.setErrorMessage(e.toString());
			return null;
		}
		
		info = this.UnionDecryptDataForPBankGRJZASN1Ex(encAppName, signAppName, filecontent);
		// The parse step sets errorCode only on failure, but the verify and open steps that follow
		// it reset errorCode to 0 on success. The value left here therefore reflects the whole
		// chain.
		if(this.getErrorCode()!=0){
			this.setErrorMessage("in UnionDecryptDataForPBankGRJZASN1 UnionDecryptDataForPBankGRJZASN1Ex 失败");
			return null; 
		}
		
		try {
			FileOutputStream out = new FileOutputStream(resultFileName);
			// Only the recovered plaintext is written to the file. The header fields stay in the
			// returned object.
			out.write(info.getData());
			out.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.setErrorCode(-1);
			this.setErrorMessage(e.toString());
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			this.setErrorCode(-1);
			this.setErrorMessage(e.toString());
			return null;
		}
		return info;
	}
	
	
	public static void main(String[] args) throws Exception {
		
	}
}
