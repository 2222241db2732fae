/*
 * Plain holder for one PBankGRJZ record. Parsing fills the version, organization code, server info
 * and time as read from the record, and the signature and envelope as Base64 text. A decrypt
 * additionally sets data to the opened content.
 */
package com.dalrevex.dsignApi;

/**
 * PBankGRJZ加密数据记录的内容。
 */
public class UnionPBankGRJZInfo {
	private int version;
	private String organizationCode;
	private String serverInfo;
	private String timeStr; // 北京时间yyyyMMddHHmmss
	private String signature; // Base64
	private String encryptedData; // Base64编码的数字信封
	/**
	 * setData and getData pass the same array through, so a later change to the caller's array
	 * shows in this object.
	 */
	private byte[] data; // 解密后的原文

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getOrganizationCode() {
		return organizationCode;
	}

	public void setOrganizationCode(String organizationCode) {
		this.organizationCode = organizationCode;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(String encryptedData) {
		this.encryptedData = encryptedData;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
