/*
 * Stand-in for the device's kernel (ej.kf.Kernel). A feature's content is a Properties text with
 * "name", "version" and an optional "entryPoint" class; the kernel has a fixed number of feature
 * slots, read from the system property "ej.kf.maxFeatures" (default 4).
 */
package ej.kf;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Kernel {

	private static final Module KERNEL_MODULE = new Module("kernel", "1.0");
	private static final List<Feature> FEATURES = new CopyOnWriteArrayList<>();
	private static final List<FeatureStateListener> LISTENERS = new CopyOnWriteArrayList<>();
	private static final ThreadLocal<Module> CONTEXT = ThreadLocal.withInitial(() -> KERNEL_MODULE);

	private Kernel() {
	}

	public static void enter() {
		// Every module shares the same heap in this stand-in.
	}

	public static synchronized Feature install(InputStream inputStream)
			throws InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException {
		Properties content = new Properties();
		try {
			content.load(inputStream);
		} catch (IOException | IllegalArgumentException e) {
			throw new InvalidFormatException(e.getMessage());
		}
		String name = content.getProperty("name");
		String version = content.getProperty("version");
		if (name == null || version == null) {
			throw new InvalidFormatException("Missing name or version");
		}
		for (Feature feature : FEATURES) {
			if (feature.getName().equals(name) && feature.getVersion().equals(version)) {
				throw new AlreadyLoadedFeatureException(name + " " + version);
			}
		}
		if (FEATURES.size() >= Integer.getInteger("ej.kf.maxFeatures", 4)) {
			throw new InvalidFormatException("No room left for " + name);
		}
		Feature feature = new Feature(name, version, content.getProperty("entryPoint"));
		FEATURES.add(feature);
		return feature;
	}

	public static synchronized void uninstall(Feature feature) {
		if (FEATURES.remove(feature)) {
			feature.setState(Feature.State.UNINSTALLED);
		}
	}

	public static Feature[] getAllLoadedFeatures() {
		return FEATURES.toArray(new Feature[0]);
	}

	public static void addFeatureStateListener(FeatureStateListener listener) {
		LISTENERS.add(listener);
	}

	static void fireStateChanged(Feature feature, Feature.State previousState) {
		for (FeatureStateListener listener : LISTENERS) {
			listener.stateChanged(feature, previousState);
		}
	}

	/**
	 * Gets the feature whose entry point the object is, else the kernel's module.
	 */
	public static Module getOwner(Object object) {
		// Only entry points are matched here, and any other object gives the kernel module. The
		// real Kernel.getOwner returns the module that owns any given object.
		for (Feature feature : FEATURES) {
			if (feature.getEntryPoint() == object) {
				return feature;
			}
		}
		return KERNEL_MODULE;
	}

	public static Module getContextOwner() {
		return CONTEXT.get();
	}

	public static void runUnderContext(Module module, Runnable runnable) {
		Module previous = CONTEXT.get();
		CONTEXT.set(module);
		try {
			runnable.run();
		} finally {
			CONTEXT.set(previous);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T clone(T object, Module module) throws CloneNotSupportedException {
		if (object instanceof String) {
			return (T) new String((String) object);
		}
		throw new CloneNotSupportedException();
	}

	public static <T> Proxy<T> newProxy(T reference, Module owner) {
		return new Proxy<>(reference);
	}
}
