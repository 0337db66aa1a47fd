/*
 * The result of one call: an error code (0 at start), a message and a string value.
 */
package com.lorvatix.certappkit;

/**
 * 本地库调用的返回结果，由本地库填写
 */
public class ReturnObject {

	int errCode = 0;
	String errMsg = null;
	String returnValue = null;

	public String getErrMsg() {
		return errMsg;
	}

	public String getReturnValue() {
		return returnValue;
	}
}
