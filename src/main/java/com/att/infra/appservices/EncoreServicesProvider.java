package com.att.infra.appservices;

/**
 * Hands out the application's services: maps a service interface to an instance implementing it.
 */
public interface EncoreServicesProvider {

	/**
	 * @param key the service interface
	 * @return an instance of that service, or null when none is registered for the key
	 */
	<T> T getAppService(Class<T> key);
}
