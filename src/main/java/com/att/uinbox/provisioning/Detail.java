/*
 * Wraps a single CsiApplicationException so that a provisioning response can carry error data; the
 * getter returns null until the setter has been called.
 */
package com.att.uinbox.provisioning;

public class Detail
{
	private CsiApplicationException csiApplicationException;

	public CsiApplicationException getCsiApplicationException()
	{
		return csiApplicationException;
	}

	public void setCsiApplicationException(CsiApplicationException csiApplicationException)
	{
		this.csiApplicationException = csiApplicationException;
	}

	@Override
	public String toString()
	{
		return "Detail [csiApplicationException=" + csiApplicationException + "]";
	}
}
