package com.att.uinbox.provisioning;

/**
 * The "Response" part of a CSIApplicationException: its response code ("code").
 */
public class Response
{
	private StatusCode.ResponseCode code;

	@Override
	public String toString()
	{
		return "Response [code=" + code + "]";
	}
}
