/*
 * Plain data holder pairing an error response with the service provider entity that reported it;
 * it extends nothing, so despite its name it is a value object that cannot be thrown or caught.
 */
package com.att.uinbox.provisioning;

public class CsiApplicationException
{
	private Response response;
	private ServiceProviderEntity serviceProviderEntity;

	@Override
	public String toString()
	{
		return "CSIApplicationException [response=" + response + ", serviceProviderEntity=" + serviceProviderEntity + "]";
	}

	public Response getResponse()
	{
		return response;
	}

	public void setResponse(Response response)
	{
		this.response = response;
	}

	public ServiceProviderEntity getServiceProviderEntity()
	{
		return serviceProviderEntity;
	}

	public void setServiceProviderEntity(ServiceProviderEntity serviceProviderEntity)
	{
		this.serviceProviderEntity = serviceProviderEntity;
	}
}
