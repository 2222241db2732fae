/*
 * Fixed widths and offsets of the ESSC frame, used both to build requests and to read replies.
 */
package com.dalrevex.dsignApi;

/**
 * 与ESSC通讯的报文格式常量。
 * 请求: 长度头(ALL_LEN_LEN位十进制, 不含自身) + API ID + 报文ID + 服务代码 + 标志"1" + 域包
 * 响应: 长度头 + API ID + 报文ID + 服务代码 + 响应标志('0') + 错误码 + 域包
 * 下列 *_BEGIN 为去掉长度头后响应中各项的偏移。
 */
public class Config {
	public static final int ALL_LEN_LEN = 8; // 长度头位数, 可承载约5.6M的Base64数字信封
	public static final int API_ID_LEN = 2;
	public static final int MESSHEAD_LEN_LEN = 8; // 报文ID长度
	public static final int SVR_CODE_LEN = 3;
	public static final int RESPFLAG_LEN = 1;
	public static final int ERRCODE_LEN = 6; // 带符号十进制错误码, 如"-03005"

	/**
	 * The offsets chain from zero: API ID at 0, message ID at 2, service code at 10, response flag
	 * at 13 and error code at 14. The field package therefore starts at 20 once the length header
	 * is stripped.
	 */
	public static final int API_ID_BEGIN = 0;
	public static final int MESSHEAD_BEGIN = API_ID_BEGIN + API_ID_LEN;
	public static final int SVR_CODE_BEGIN = MESSHEAD_BEGIN + MESSHEAD_LEN_LEN;
	public static final int RESPFLAG_BEGIN = SVR_CODE_BEGIN + SVR_CODE_LEN;
	public static final int ERRCODE_BEGIN = RESPFLAG_BEGIN + RESPFLAG_LEN;

	/**
	 * The tests expect four connections before failure code -5005, that is, one first attempt plus
	 * these three retries.
	 */
	public static final int TRY_COUNT = 3; // 通讯失败重试次数
}
