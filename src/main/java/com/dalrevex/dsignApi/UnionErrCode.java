package com.dalrevex.dsignApi;

/******全局错误码定义*****/
public class UnionErrCode {
	
	/**
	 * Codes below derive from these offsets, e.g. -5000 - 5 = -5005.
	 */
	public static int errCodeOffset2OfEsscMDL = -3000;		//ESSC管理程序
	public static int errCodeAPICommWithEssc = -5000;		//int: API与ESSC进行通信
	

	/* 错误码  api与essc交互类错误码 */
	public static int errCommWithEsscGetConn 		= errCodeAPICommWithEssc - 5;  		//int:  API与ESSC进行通信，获取空闲连接池的连接接口返回错误

	/* 错误码  ESSC管理程序类错误码  */
	public static int errCodeEsscMDL_FldNotExists	= errCodeOffset2OfEsscMDL - 5;		// 指定的domain名不存在 
}
