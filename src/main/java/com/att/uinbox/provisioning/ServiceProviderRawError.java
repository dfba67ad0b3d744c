/*
 * Wraps a single numeric provider error as a Code constant; the nested enum keeps each constant's
 * number and whether it marks a SOC conflict, and looks constants up by number.
 */
package com.att.uinbox.provisioning;

import java.util.HashMap;
import java.util.Map;

public class ServiceProviderRawError
{
	private Code code;

	@Override
	public String toString()
	{
		return "ServiceProviderRawError [code=" + code + "]";
	}

	public Code getCode()
	{
		return code;
	}

	public void setCode(Code code)
	{
		this.code = code;
	}

	



	public enum Code
	{
		insufficientPermission(100), serviceUnavailable(200), dataError(300), schemeError(400), requestOutOfSequence(500), socConflict122(122,true), socConflict125(125,true), socConflict126(126,true), socConflict127(127,true),
		socConflict128(128,true), socConflict129(129,true), socConflict130(130,true), socConflict131(131,true), unknownError(900);
		private int code;
		/**
		 * True only for the socConflict122 to socConflict131 constants, which use the two-argument
		 * constructor; the one-argument constructor leaves it false.
		 */
		private boolean socConflict = false;
		
		/**
		 * Each of the fourteen constants is registered under its own number, so getCodeEnum(300)
		 * returns dataError while an unlisted number such as 123 returns null.
		 */
		private static Map<Integer, Code> codes = new HashMap<Integer, Code>();	
		static
		{
			codes.put(100, insufficientPermission);
			codes.put(300, dataError);
			codes.put(400, schemeError);
			codes.put(500, requestOutOfSequence);
			codes.put(122, socConflict122);
			codes.put(125, socConflict125);
			codes.put(126, socConflict126);
			codes.put(127, socConflict127);
			codes.put(128, socConflict128);
			codes.put(129, socConflict129);
			codes.put(130, socConflict130);
			codes.put(131, socConflict131);
			codes.put(200, serviceUnavailable);
			codes.put(900, unknownError);
		}



		private Code(int code)
		{
			this.code = code;
		}

		private Code(int code,boolean socConflict)
		{
			this.code = code;
			this.socConflict = socConflict;
		}

		public int getCode()
		{
			return code;
		}
		
		public boolean isSocConflict()
		{
			return socConflict;
		}
		
		public static Code getCodeEnum(int code)
		{
			return codes.get(code);
		}
	}
}
