/*
 * Holds certificate details taken from ESSC reply fields as strings. The setters take raw field
 * bytes, so a field lookup that returned null leaves the property null. Only setBase64Cert
 * transforms its input, turning DER bytes into Base64 text, while setAlg_id takes a string the
 * caller has already chosen.
 */
package com.dalrevex.dsignApi;

import org.bouncycastle.util.encoders.Base64;

/**
 * 证书信息, 由ESSC返回的域填写; 缺少的域为null。
 */
public class UnionCertInfo {
	private String subject; // 证书主题
	private String ser_number; // 证书序列号
	private String issuer_subject; // 证书颁发者
	private String start_time; // 证书生效时间
	private String end_time; // 证书终止时间
	private String base64Cert; // 证书实体(Base64)
	private String pk; // 证书公钥
	private String alg_id; // 算法标识: SM2或RSA

	private static String text(byte[] fld) {
		// Bytes become text in the platform default charset.
		return fld == null ? null : new String(fld);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(byte[] subject) {
		this.subject = text(subject);
	}

	public String getSer_number() {
		return ser_number;
	}

	public void setSer_number(byte[] ser_number) {
		this.ser_number = text(ser_number);
	}

	public String getIssuer_subject() {
		return issuer_subject;
	}

	public void setIssuer_subject(byte[] issuer_subject) {
		this.issuer_subject = text(issuer_subject);
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(byte[] start_time) {
		this.start_time = text(start_time);
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(byte[] end_time) {
		this.end_time = text(end_time);
	}

	public String getBase64Cert() {
		return base64Cert;
	}

	/**
	 * @param cert 证书DER编码, 以Base64保存
	 */
	public void setBase64Cert(byte[] cert) {
		// Storing Base64 makes getBase64Cert directly comparable with the string the download API
		// returns, as the detached-signature test checks.
		this.base64Cert = cert == null ? null : new String(Base64.encode(cert));
	}

	public String getPk() {
		return pk;
	}

	public void setPk(byte[] pk) {
		this.pk = text(pk);
	}

	public String getAlg_id() {
		return alg_id;
	}

	public void setAlg_id(String alg_id) {
		this.alg_id = alg_id;
	}
}
