/*
 * Plain data holder for the result of an account provisioning call, grouping a response status, a
 * provisioning status, an error detail and a PCO record behind getters and setters.
 */
package com.att.uinbox.provisioning;

public class AccountResponse
{
	private ResponseStatus responseStatus;
	private ProvStatus provStatus;
	private Detail detail;
	private PCO pco;

	public PCO getPco()
	{
		return pco;
	}

	public void setPco(PCO pco)
	{
		this.pco = pco;
	}

	public Detail getDetail()
	{
		return detail;
	}

	public void setDetail(Detail detail)
	{
		this.detail = detail;
	}

	@Override
	public String toString()
	{
		// Builds its text from each nested object's own toString, so a null field prints as
		// "null".
		return "AccountResponse [responseStatus=" + responseStatus + ", provStatus=" + provStatus + ", detail=" + detail + ", pco=" + pco + "]";
	}
	
	public ResponseStatus getResponseStatus()
	{
		return responseStatus;
	}

	public void setResponseStatus(ResponseStatus responseStatus)
	{
		this.responseStatus = responseStatus;
	}

	public ProvStatus getProvStatus()
	{
		return provStatus;
	}

	public void setProvStatus(ProvStatus provStatus)
	{
		this.provStatus = provStatus;
	}
}
