/*
 * Builds request messages for the ESSC server, sends them over socket connections, and checks and
 * unpacks the replies. Each instance is bound to one ip:port, and the constructors register a
 * ConnectPool for that address in a static map shared by all instances; the pooled send methods
 * then take a connection from that pool. Each send method puts the caller's bytes behind a length
 * prefix, the API ID, a fixed message ID, the service code and a "1" flag, and retries on
 * communication failure. It then checks that the reply echoes the message ID, API ID and service
 * code and carries response flag '0'. When the reply's error code is not negative, the reply body
 * is left in bytereturnPackage and its length is returned; the file variant opens a new unpooled
 * socket for each attempt instead.
 */
package com.dalrevex.dsignApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * 与ESSC通讯类。
 * 组装ESSC请求报文并解析ESSC返回的响应报文。
 */
public class CommWithEsscSvr
{ 
	
	/**
	 * Shared by every instance and created lazily inside the lock, with one pool per ip:port key;
	 * the first pool registered for a key is the one kept.
	 */
	private static Map<String,ConnectPool> connMap = null; //连接池管理用Map
	/**
	 * Guards the lazy creation of connMap and the registration of pools in both constructors.
	 */
	private static Object lock = new Object();
	/**
	 * The pooled send methods look this up in connMap, so instances with the same ip and port
	 * share one pool.
	 */
	private String key; //以ip+port连接池索引
	
    /**
     * 超时时间
     */
	public int timeOut;
    /**
     * ESSC IP地址
     */
	public String hsmip;
    /**
     * 通讯端口
     */
	public int hsmport;
	
	/**
	 * 用于存储最后获取的报文。
	 * 该报文来自于ESSC.
	 */
	public byte[] bytereturnPackage;
	
	/**
	 * 用于存储ESSC API接口进行API ID。
	 */
	public String gunionIDOfEsscAPI;
		
	/**
	 * This constructor sets neither timeOut nor gunionIDOfEsscAPI. Every request writes the bytes
	 * of gunionIDOfEsscAPI, so it must be assigned before any send call, or getBytes throws
	 * NullPointerException.
	 */
	public CommWithEsscSvr(String ip,int port)
	{
		hsmip=ip;
		hsmport=port;
		key = ip+":"+port;
		
		synchronized (lock) {
	        // getInstance runs on every construction, but its result is stored only when no pool
	        // is registered yet for this key.
	        ConnectPool connPool=ConnectPool.getInstance(hsmip, hsmport, 20);
	       	if(connMap==null)
	       		connMap = new HashMap<String,ConnectPool>();	

	       	//加密机连接池，多个服务中通信，避免重复
	       	if(!connMap.containsKey(key)){
	       		connMap.put(key, connPool);
	       	}
        }
	}
	/**
	 * Registers the pool in the same way as the two-argument constructor and also sets the API ID
	 * that each request carries and each reply must echo.
	 */
	public CommWithEsscSvr(String ip,int port,int timeOut,String gunionIDOfEsscAPI)
	{
		hsmip=ip;
		hsmport=port;
		bytereturnPackage=null;
		this.timeOut=timeOut;
		this.gunionIDOfEsscAPI=gunionIDOfEsscAPI;
		key = ip+":"+port;
		
		synchronized (lock) {
	        ConnectPool connPool=ConnectPool.getInstance(hsmip, hsmport, 20);
	       	if(connMap==null)
	       		connMap = new HashMap<String,ConnectPool>();	

	       	//加密机连接池，多个服务中通信，避免重复
	       	if(!connMap.containsKey(key)){
	       		connMap.put(key, connPool);
	       	}
        }
	}
	/**
	 * 函数功能:与Hsm交换二进制命令.
     * 参数:
     * 	serviceCode    服务器端服务代码
     * 	reqStr      发送请求串
     * 	lenOfReqStr    发送请求串长度
     * 返回值: 如成功, 返回收到的字节数,否则, 返回负值.
	  */
	public int UnionBitCommWithEsscSvr(String serviceCode,
						 byte[] reqStr,
						 int lenOfReqStr) throws Exception
	{
	    int             trys = 0;
	    int             ret = 0;		
		int  commFailed=0;	
		// Fixed message ID sent in each request; the reply's message-head field must equal it or
		// the call throws.
		String messID="12345678";

		// Returns errCommWithEsscGetConn without sending if no constructor registered a pool for
		// this ip:port.
		ConnectPool connPool = connMap.get(key);
		if(connPool==null)
			return UnionErrCode.errCommWithEsscGetConn;
		
		  int allReqLen=0;

	        ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
	
	        // len counts everything after the ALL_LEN_LEN length prefix, so allReqLen equals
	        // ALL_LEN_LEN + len; for example, lenOfReqStr 100 gives allReqLen = ALL_LEN_LEN +
	        // MESSHEAD_LEN_LEN + 106.
	        int len = lenOfReqStr+Config.MESSHEAD_LEN_LEN+6;
	        byte[] outbytes = null;
	        String head = EsscFldTagDef.printCStyle(Config.ALL_LEN_LEN,len);
	
	        // Field order is length prefix, API ID, message ID, service code, flag "1", then the
	        // first lenOfReqStr bytes of reqStr; getBytes uses the platform default charset.
	        bout.write(head.getBytes());
	        bout.write(gunionIDOfEsscAPI.getBytes());
	        bout.write(messID.getBytes());
	        bout.write(serviceCode.getBytes());
	        bout.write("1".getBytes());
	        bout.write(reqStr, 0, lenOfReqStr);
	        allReqLen=Config.ALL_LEN_LEN+Config.MESSHEAD_LEN_LEN+6+lenOfReqStr;
	        
	        SocketIO hsm = null;
	        // A null result means no pooled connection was obtained, and it is reported as
	        // errCommWithEsscGetConn before any send.
	        hsm = connPool.getConnectWithTime(5);
	        
        	if (hsm == null){
    			return UnionErrCode.errCommWithEsscGetConn;
        	}
        	
	    // Every pass ends in a return or a continue, so the return after the loop is reached only
	    // when the loop body never runs.
	    while ( ret == 0 && trys < Config.TRY_COUNT+1 ){
	    	commFailed=0;
		    try{
		    	// A pooled connection may still be closed from an earlier failure, so it is
		    	// reopened before sending.
		    	if(!hsm.ok) hsm.connectHSM(hsmip, hsmport);
				//发送报文
				outbytes=hsm.BytesHsmCmd(bout.toByteArray(),allReqLen);
	
			}catch(SocketException me){
				commFailed=1;
	
			}catch(HSMException me){
				commFailed=1;
	
			}catch(Exception me){
				commFailed=1;
			} finally {
				// Closing the failed socket here means each retry starts from a new connectHSM
				// call.
				if (commFailed == 1) {
					hsm.allClose();
				}
			}
		
			if ( commFailed!=0 ){
				
				UnionLog.debug("UnionBitCommWithEsscSvr trys="+trys+"["+key+"] Serial:"+hsm.GetSerial());
	            // Retry rule: the first TRY_COUNT failures reconnect and retry; the next one gives
	            // up, so there are at most TRY_COUNT+1 attempts.
	            if ( trys++ < Config.TRY_COUNT )
	            {
	            	hsm.allClose();
	                // connectHSM sits outside the try, so an exception it throws leaves this
	                // method directly instead of counting as another failed attempt.
	                hsm.connectHSM(hsmip, hsmport);
	                continue;
	            }
	            
	            // The connection goes back to the pool even after the last failed attempt.
	            connPool.putConnect(hsm);
	            return -5005;
	        }
		
			// The connection is returned before the reply is checked, so the validation exceptions
			// below do not keep it checked out.
			connPool.putConnect(hsm);
			// The reply header counted here has no length prefix; it holds the API ID, message
			// head, service code, response flag and error code, and the body starts right after
			// it.
			int allheadlen=Config.API_ID_LEN + Config.MESSHEAD_LEN_LEN + Config.SVR_CODE_LEN + Config.RESPFLAG_LEN + Config.ERRCODE_LEN;
	        if (outbytes.length < allheadlen){
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request of its style!");
	        }
		
	        int allLen = outbytes.length;
	         
	        String messhead = new String(outbytes,Config.MESSHEAD_BEGIN,Config.MESSHEAD_LEN_LEN);
	        if( !messID.equals(messhead) )
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not match with request of its messhead!");
	
	        char responseFlag = new String(outbytes,Config.RESPFLAG_BEGIN,Config.RESPFLAG_LEN).charAt(0);
	        if (responseFlag != '0')
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request of its style!");
	
	        String apiID = new String(outbytes,Config.API_ID_BEGIN,Config.API_ID_LEN);
	        String svrCode = new String(outbytes,Config.SVR_CODE_BEGIN,Config.SVR_CODE_LEN);
	        if (!apiID.equals(gunionIDOfEsscAPI) || !svrCode.equals(serviceCode))
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request!");
	
	        String errCode = new String(outbytes,Config.ERRCODE_BEGIN,Config.ERRCODE_LEN);
	        // A NumberFormatException propagates if the error-code field is not numeric. A
	        // negative code is returned as is and leaves bytereturnPackage holding the previous
	        // call's body.
	        ret = Integer.parseInt(errCode);
	
	        if (ret < 0)
	            return ret;
	
	        // For example, a 60-byte reply with allheadlen 30 stores a 30-byte body and returns
	        // 30.
	        bytereturnPackage = new byte[outbytes.length - allheadlen];
	        System.arraycopy(outbytes,allheadlen,bytereturnPackage,0,allLen-allheadlen);
	        ret = allLen - allheadlen;
	        return ret;
		
	    }
	    return ret;
	}
	/**
	 * 函数功能:与Hsm交换二进制命令(文件).
     * 参数:
     * 	serviceCode    服务器端服务代码
     * 	reqStr      发送请求串
     * 	lenOfReqStr    发送请求串长度
     *  reqFileName    请求文件名，非空时该文件必须存在，随请求一并发送
     *  resFileName    响应文件名
     * 返回值: 如成功, 返回收到的字节数,否则, 返回负值.
	  */
	public int UnionBitCommWithEsscSvrWithFile(String serviceCode,
											 byte[] reqStr,
											 int lenOfReqStr,
											 String reqFileName,
											 String resFileName) throws Exception
	{
		int             trys = 0;
	    int             ret = 0;
		int  commFailed=0;	
		String messID="12345678";
		boolean reqFlag = false;
		
	    // Unlike the pooled methods, this loop rebuilds the request and opens a new SocketIO on
	    // every attempt.
	    while ( ret == 0 && trys < Config.TRY_COUNT+1 ){
	    	int  allReqLen=0;
	        ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
	
	        int len = lenOfReqStr+Config.MESSHEAD_LEN_LEN+6;
	        byte[] outbytes = null;
	        String head = EsscFldTagDef.printCStyle(Config.ALL_LEN_LEN,len);
	
	        bout.write(head.getBytes());
	
	        bout.write(gunionIDOfEsscAPI.getBytes());
	        bout.write(messID.getBytes());
	        bout.write(serviceCode.getBytes());
	        bout.write("1".getBytes());
	        bout.write(reqStr, 0, lenOfReqStr);
	        allReqLen=Config.ALL_LEN_LEN+Config.MESSHEAD_LEN_LEN+6+lenOfReqStr;
	
	        // An empty reqFileName skips this check and is passed on unchanged. A non-empty name
	        // must exist on disk, or the call throws before any connection is made; a null name
	        // throws NullPointerException.
	        if( reqFileName.length()!=0 ) {
		        File f=new File(reqFileName);
			    if(!f.exists())
					throw new Exception("in UnionBitCommWithEsscSvrWithFile:: reqFileName"+reqFileName+"does not exist!");
			}
		  commFailed=0;		
		  // The socket is connected, used and closed within this attempt, so no connection
		  // outlives the call.
		  SocketIO hsm =new SocketIO();
		  try{
				hsm.connectHSM(hsmip,hsmport);
				outbytes=hsm.BytesHsmCmd(bout.toByteArray(),allReqLen,reqFileName);
				hsm.allClose();
			}catch(SocketException me){
				commFailed=1;
			}catch(HSMException me){
				commFailed=1;
			}catch(Exception me){
				commFailed=1;
			}finally{
				// allClose runs after every attempt, whether it succeeded or failed.
				hsm.allClose();
			}
			
			if( commFailed!=0 ){
	            // Same retry rule as above: at most TRY_COUNT+1 attempts, then -5005.
	            if( trys++ < Config.TRY_COUNT )
	                continue;
	            return -5005;
	        }
	
			// The reply layout and checks are the same as in the pooled method, and an exception
			// thrown here is not retried.
			int allheadlen=Config.API_ID_LEN + Config.MESSHEAD_LEN_LEN + Config.SVR_CODE_LEN + Config.RESPFLAG_LEN + Config.ERRCODE_LEN;
	        if (outbytes.length < allheadlen){
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request of its style!");
	        }
			
	        int allLen = outbytes.length;
	
	        String messhead = new String(outbytes,Config.MESSHEAD_BEGIN,Config.MESSHEAD_LEN_LEN);
	        if( !messID.equals(messhead) )
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not match with request of its messhead!");
	
	        char responseFlag = new String(outbytes,Config.RESPFLAG_BEGIN,Config.RESPFLAG_LEN).charAt(0);
	        if (responseFlag != '0')
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request of its style!");
	        String apiID = new String(outbytes,Config.API_ID_BEGIN,Config.API_ID_LEN);
	        String svrCode = new String(outbytes,Config.SVR_CODE_BEGIN,Config.SVR_CODE_LEN);
	        if (!apiID.equals(gunionIDOfEsscAPI) || !svrCode.equals(serviceCode))
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request!");
	
	        String errCode = new String(outbytes,Config.ERRCODE_BEGIN,Config.ERRCODE_LEN);
	        ret = Integer.parseInt(errCode);
	
	        if (ret < 0)
	            return ret;
        
	        // The body after the header becomes bytereturnPackage, and its length is the result.
	        bytereturnPackage = new byte[outbytes.length - allheadlen];
	        System.arraycopy(outbytes,allheadlen,bytereturnPackage,0,allLen-allheadlen);
	        ret = allLen - allheadlen;
	        return ret;
	    }

    return ret;
}
	/**
	 * 函数功能:大数据通讯
	  */
	public int UnionBitCommWithEsscSvrWithLargePackage(String serviceCode,
		 byte[] reqStr,
		 int lenOfReqStr,
		 byte[] LargePackage,
		 int PackageLen) throws Exception
	{
	    int             trys = 0;
	    int             ret = 0;		
		int  commFailed=0;	
		String messID="12345678";
	
		// Uses the same pool lookup, framing, retry and reply checks as UnionBitCommWithEsscSvr,
		// except that LargePackage and PackageLen are passed to BytesHsmCmd together with the
		// framed request.
		ConnectPool connPool = connMap.get(key);
		if(connPool==null)
			return UnionErrCode.errCommWithEsscGetConn;
		
		  int allReqLen=0;
	                                                  
	        ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
	
	        // The length prefix covers only reqStr and the header fields; PackageLen is not added
	        // to len or allReqLen.
	        int len = lenOfReqStr+Config.MESSHEAD_LEN_LEN+6;
	        byte[] outbytes = null;
	        String head = EsscFldTagDef.printCStyle(Config.ALL_LEN_LEN,len);
	
	        bout.write(head.getBytes());
	        bout.write(gunionIDOfEsscAPI.getBytes());
	        bout.write(messID.getBytes());
	        bout.write(serviceCode.getBytes());
	        bout.write("1".getBytes());
	        bout.write(reqStr, 0, lenOfReqStr);
	        allReqLen=Config.ALL_LEN_LEN+Config.MESSHEAD_LEN_LEN+6+lenOfReqStr;
	        
	        SocketIO hsm = null;
	        
	        hsm = connPool.getConnectWithTime(5);
	        if (hsm == null){
    			return UnionErrCode.errCommWithEsscGetConn;
    		}
	        
	    while ( ret == 0 && trys < Config.TRY_COUNT+1 ){
	    	commFailed=0;
		    try{
			    	// Reopens a pooled connection that an earlier failure left closed.
			    	if(!hsm.ok) hsm.connectHSM(hsmip, hsmport);
					//发送报文
					outbytes=hsm.BytesHsmCmd(bout.toByteArray(),allReqLen,LargePackage,PackageLen);
	
			}catch(SocketException me){
				commFailed=1;
	
			}catch(HSMException me){
				commFailed=1;
	
			}catch(Exception me){
				commFailed=1;
			} finally {
				if (commFailed == 1) {
					hsm.allClose();
				}
			}
		
			if ( commFailed!=0 ){
				UnionLog.debug("UnionBitCommWithEsscSvr trys="+trys+"["+key+"] Serial:"+hsm.GetSerial());
	            // Follows the same retry count as UnionBitCommWithEsscSvr, reconnecting the same
	            // SocketIO before each retry.
	            if ( trys++ < Config.TRY_COUNT )
	            {
	            	hsm.allClose();
	                hsm.connectHSM(hsmip, hsmport);
	                continue;
	            }
	            
	            connPool.putConnect(hsm);
	            return -5005;
	        }
		
			// The connection is returned to the pool before the reply is checked.
			connPool.putConnect(hsm);
			int allheadlen=Config.API_ID_LEN + Config.MESSHEAD_LEN_LEN + Config.SVR_CODE_LEN + Config.RESPFLAG_LEN + Config.ERRCODE_LEN;
	        if (outbytes.length < allheadlen){
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request of its style!");
	        }
		
	        int allLen = outbytes.length;
	         
	        String messhead = new String(outbytes,Config.MESSHEAD_BEGIN,Config.MESSHEAD_LEN_LEN);
	        if( !messID.equals(messhead) )
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not match with request of its messhead!");
	
	        char responseFlag = new String(outbytes,Config.RESPFLAG_BEGIN,Config.RESPFLAG_LEN).charAt(0);
	        if (responseFlag != '0')
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request of its style!");
	
	        String apiID = new String(outbytes,Config.API_ID_BEGIN,Config.API_ID_LEN);
	        String svrCode = new String(outbytes,Config.SVR_CODE_BEGIN,Config.SVR_CODE_LEN);
	        if (!apiID.equals(gunionIDOfEsscAPI) || !svrCode.equals(serviceCode))
	            throw new Exception("in UnionCommWithHsmSvr:: outStr does not tally with request!");
	
	        String errCode = new String(outbytes,Config.ERRCODE_BEGIN,Config.ERRCODE_LEN);
	        ret = Integer.parseInt(errCode);
	
	        if (ret < 0)
	            return ret;
	
	        // The reply body is stored for the caller, and its length is returned.
	        bytereturnPackage = new byte[outbytes.length - allheadlen];
	        System.arraycopy(outbytes,allheadlen,bytereturnPackage,0,allLen-allheadlen);
	        ret = allLen - allheadlen;
	        return ret;
		
	    }
	    return ret;
	}
	
}
