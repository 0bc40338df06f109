/*
 * Keeps a map from each kernel module to its application, filled on first use with the features
 * already loaded. Subclasses add and drop entries through putApplication and removeModule, look
 * one up by feature, and check for a duplicate identifier and version before adding. Every public
 * listing reads the same map.
 */
package com.bravetor.wadapps.kf;

import ej.kf.Feature;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the applications whose module is loaded in the kernel. The features already loaded when
 * the applications are first read are held too, through createFeatureApplication.
 */
public abstract class ApplicationsManagerKFCommon implements ApplicationsManager {

	/**
	 * LinkedHashMap keeps insertion order, so the listing shows the already loaded features first
	 * and later additions after them.
	 */
	private Map<Module, ModuleApplication<?>> applications;

	/**
	 * The map is built on first use rather than in a constructor, so createFeatureApplication runs
	 * only after the subclass object is fully constructed. Features that the kernel loads after
	 * this first call are not added here unless a subclass puts them.
	 */
	private synchronized Map<Module, ModuleApplication<?>> applications() {
		if (this.applications == null) {
			this.applications = new LinkedHashMap<>();
			for (Feature feature : Kernel.getAllLoadedFeatures()) {
				this.applications.put(feature, createFeatureApplication(feature));
			}
		}
		return this.applications;
	}

	protected void putApplication(Module module, ModuleApplication<?> application) {
		applications().put(module, application);
	}

	protected void removeModule(Module module) {
		applications().remove(module);
	}

	/**
	 * @return the application of the feature, or null when none is held.
	 */
	protected ModuleApplication<?> getApplication(Feature feature) {
		return applications().get(feature);
	}

	/**
	 * @return true when a loaded application has this identifier and version.
	 */
	protected boolean findModule(String id, String version) {
		// A linear scan of every held application, comparing the application's identifier and
		// version rather than the module's name.
		for (Application application : applications().values()) {
			if (application.getIdentifier().equals(id) && application.getVersion().equals(version)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Application[] getInstalledApplications() {
		// Returns a new array each time, so changing it leaves the map untouched.
		return applications().values().toArray(new Application[0]);
	}

	protected abstract FeatureApplicationCommon createFeatureApplication(Feature feature);
}
