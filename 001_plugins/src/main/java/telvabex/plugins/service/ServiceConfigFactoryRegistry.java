/*
 * Keeps one static map, shared by every caller, from service type to the factory that builds that
 * type's configs; register fills it and get reads it.
 */
package telvabex.plugins.service;

import java.util.HashMap;

public class ServiceConfigFactoryRegistry {

	private static HashMap<String, ServiceConfigFactory> factories = new HashMap<String, ServiceConfigFactory>();

	public static void register(String serviceType, ServiceConfigFactory serviceConfigFactory) {
		// A second factory of the same class replaces the first, while one of a different class
		// throws.
		if (factories.containsKey(serviceType) &&
			serviceConfigFactory.getClass() != factories.get(serviceType).getClass()) {

			throw new RuntimeException("Service config factory for service type " + serviceType +
									   " is already registered with class " +
									   factories.get(serviceType).getClass().getName());
		}
		factories.put(serviceType, serviceConfigFactory);
	}

	public static ServiceConfigFactory get(String serviceType) {
		// Returns null for a type that was never registered.
		return factories.get(serviceType);
	}
}
