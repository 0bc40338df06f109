/*
 * Replacement for ej.components.dependencyinjection.ServiceLoaderFactory: a service's
 * implementation is the class named by the system property of the service type's name, created
 * once; no such property gives null.
 */
package ej.components.dependencyinjection;

import java.util.HashMap;
import java.util.Map;

public final class ServiceLoaderFactory {

	private static final ServiceLoaderFactory SERVICE_LOADER = new ServiceLoaderFactory();
	private final Map<String, Object> services = new HashMap<>();

	private ServiceLoaderFactory() {
	}

	public static ServiceLoaderFactory getServiceLoader() {
		return SERVICE_LOADER;
	}

	public synchronized <T> T getService(Class<T> service) {
		String implementation = System.getProperty(service.getName());
		if (implementation == null) {
			return null;
		}
		Object instance = this.services.get(implementation);
		if (instance == null) {
			try {
				instance = Class.forName(implementation).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + implementation, e);
			}
			this.services.put(implementation, instance);
		}
		return service.cast(instance);
	}
}
