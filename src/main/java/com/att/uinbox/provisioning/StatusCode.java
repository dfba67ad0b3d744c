/*
 * Names the numeric status codes of a call and marks which may be retried; a static map turns a
 * received number back into its constant.
 */
package com.att.uinbox.provisioning;

import java.util.HashMap;
import java.util.Map;

/**
 * Status codes which indicate the result of the call.
 * 0 means success, any other code a failure.
 */
public enum StatusCode
{
	success(0,false),invalidRequest(201,true),internalServerError(500,true),timeout(501,true),details(502,true),csiSpmUnknownerror(503,true),bscaUnkownError(504,true),tsCsRequired(402,false);
	private int code;
	private boolean retry;
	/**
	 * Covers all eight constants, so getCodeFromNumber(501) yields timeout, while an unknown
	 * number such as 404 yields null and callers must check for it.
	 */
	private static Map<Integer, StatusCode> codes = new HashMap<Integer, StatusCode>();
	static
	{
		codes.put(0, success);
		codes.put(201, invalidRequest);
		codes.put(500,internalServerError);
		codes.put(503,csiSpmUnknownerror);
		codes.put(504,bscaUnkownError);
		codes.put(501,timeout);
		codes.put(502,details);
		codes.put(402, tsCsRequired);
	}

	private StatusCode(int code,boolean retry)
	{
		this.code = code;
		this.retry = retry;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * True for every failure code except tsCsRequired (402); false for success.
	 */
	public boolean shouldRetry()
	{
		return retry;
	}
	
	public static StatusCode getCodeFromNumber(int code)
	{
		return codes.get(code);
	}
	
	/**
	 * Holds provider response numbers only, with no lookup map or retry flag.
	 */
	public enum ResponseCode
	{
		insufficientPremission(100),schemeError(400),requestOutOfSequence(500),dataError(300),serviceUnavailable(200),unknownError(900);
		
		private int resposeCode;
		
		private ResponseCode(int responseCode) {
			this.resposeCode = responseCode;
		}
		
		public int getResponseCode()
		{
			return resposeCode;
		}
		
	}

}
