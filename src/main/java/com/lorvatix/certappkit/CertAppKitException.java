/*
 * An Exception that carries an error code beside its message; toString puts the code in brackets,
 * as in "CertAppKitException: [-2003] message", which the tests search for.
 */
package com.lorvatix.certappkit;

/**
 * CertAppKit 的异常，带错误码
 */
public class CertAppKitException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errCode;

	public CertAppKitException(String errCode, String message) {
		super(message);
		this.errCode = errCode;
	}

	public CertAppKitException(String errCode, String message, Throwable cause) {
		super(message, cause);
		this.errCode = errCode;
	}

	public String toString() {
		return getClass().getName() + ": [" + errCode + "] " + getMessage();
	}
}
