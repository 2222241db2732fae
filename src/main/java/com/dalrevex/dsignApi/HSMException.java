/*
 * Checked exception with nothing beyond Exception itself, serialised with a fixed version of 1.
 */
package com.dalrevex.dsignApi;

/**
 * 与ESSC通讯异常。
 */
public class HSMException extends Exception {
	private static final long serialVersionUID = 1L;
}
