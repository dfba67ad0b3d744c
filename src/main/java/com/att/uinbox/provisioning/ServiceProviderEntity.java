/*
 * Describes the service entity that reported an error, as a string name plus a
 * ServiceProviderRawError whose Code enum carries the numeric error; both fields stay null until
 * set, and toString embeds the raw error's own text.
 */
package com.att.uinbox.provisioning;

public class ServiceProviderEntity
{
	private String reportingServiceEntity;
	private ServiceProviderRawError serviceProviderRawError;

	@Override
	public String toString()
	{
		return "ServiceProviderEntity [reportingServiceEntity=" + reportingServiceEntity + ", serviceProviderRawError=" + serviceProviderRawError + "]";
	}

	public String getReportingServiceEntity()
	{
		return reportingServiceEntity;
	}

	public void setReportingServiceEntity(String reportingServiceEntity)
	{
		this.reportingServiceEntity = reportingServiceEntity;
	}

	public ServiceProviderRawError getServiceProviderRawError()
	{
		return serviceProviderRawError;
	}

	public void setServiceProviderRawError(ServiceProviderRawError serviceProviderRawError)
	{
		this.serviceProviderRawError = serviceProviderRawError;
	}
}
