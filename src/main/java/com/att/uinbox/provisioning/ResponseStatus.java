package com.att.uinbox.provisioning;

/**
 * The "ResponseStatus" part of an AccountResponse: the status code of the provisioning call.
 */
public class ResponseStatus
{
	private StatusCode statusCode;

	@Override
	public String toString()
	{
		return "ResponseStatus [statusCode=" + statusCode + "]";
	}

	public StatusCode getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode)
	{
		this.statusCode = statusCode;
	}
}
