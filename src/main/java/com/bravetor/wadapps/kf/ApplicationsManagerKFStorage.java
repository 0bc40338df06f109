/*
 * Keeps feature applications persisted in a Storage service, each under a key "feature-<id
 * length>-<id>-<version>", and tracks them in two places: started ones in the superclass module
 * map and the rest in notLoadedApplications. install stores the bytes, loads the feature and
 * registers it, while initialize fills the not-loaded list from the storage keys on the first
 * query. FeatureApplicationStorage calls back into putApplication, removeApplication and
 * uninstallApplication to move entries between the two collections as it starts, stops and
 * uninstalls. Lifecycle listeners are notified asynchronously through an Executor service, and
 * kernel feature state changes arrive through stateChanged.
 */
package com.bravetor.wadapps.kf;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.FeatureStateListener;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationLifecycleListener;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.admin.ApplicationsManager;
import ej.wadapps.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationsManagerKFStorage extends ApplicationsManagerKFCommon implements FeatureStateListener {

	/**
	 * Joins prefix, length, identifier and version inside storage keys; the parsers below expect
	 * it right after the prefix and right after the length.
	 */
	private static final char SEPARATOR = '-';
	/**
	 * Only storage ids starting with this prefix are read back as applications by initialize.
	 */
	private static final String FEATURE_PREFIX_ID = "feature";
	private final Storage storage;
	private final List<ApplicationLifecycleListener> listeners;
	/**
	 * Null until initialize runs; holds applications present in storage without a started feature,
	 * stopped ones included.
	 */
	private List<Application> notLoadedApplications;
	private final Executor executor;

	/**
	 * Registers with the kernel for feature state changes and looks up the Storage and Executor
	 * services; a missing Executor is fatal because every listener notification runs on it.
	 */
	public ApplicationsManagerKFStorage() {
		Kernel.addFeatureStateListener(this);
		this.listeners = new ArrayList<>();
		this.storage = ServiceLoaderFactory.getServiceLoader().getService(Storage.class);
		this.executor = ServiceLoaderFactory.getServiceLoader().getService(Executor.class);
		if (this.executor == null) {
			throw new RuntimeException("Cannot find an implementation of " + Executor.class);
		}
	}

	@Override
	public Application install(InputStream inputStream, String applicationIdentifier, String applicationVersion)
			throws IOException, ApplicationOperationException {
		Kernel.enter();
		// The copies are made after Kernel.enter(), so the manager keeps its own String instances
		// rather than the caller's objects.
		final String id = new String(applicationIdentifier);
		final String version = new String(applicationVersion);

		// Check already loaded feature
		if (findModule(id, version)) {
			throw new ApplicationOperationException("Already loaded feature " + id + " " + version);
		}

		String storageID = getApplicationStorageIdentifier(id, version);
		// Bytes are persisted before loading because loadFeature reads them back from storage
		// under this same key.
		this.storage.store(storageID, inputStream);
		FeatureApplicationStorage featureApp = new FeatureApplicationStorage(this, id, version, storage);
		try {
			// A null monitor means no progress is reported for this load.
			Feature feature = featureApp.loadFeature(null);
			featureApp.setModule(feature);
			// Calls the superclass directly, so the new entry goes into the loaded map without
			// passing through the override that edits notLoadedApplications.
			super.putApplication(feature, featureApp);
		} catch (InvalidFormatException | IncompatibleFeatureException | AlreadyLoadedFeatureException e) {
			// Removing the stored bytes on these load failures keeps a later initialize from
			// listing an application that could not be loaded.
			this.storage.remove(storageID);
			throw new ApplicationOperationException(e);
		}
		this.fireApplication(featureApp);
		return featureApp;
	}

	@Override
	public synchronized void addApplicationLifecycleListener(ApplicationLifecycleListener appLifecycleListener) {
		// Removing first keeps each listener registered at most once, so a repeated add does not
		// produce duplicate notifications.
		this.removeApplicationLifecycleListener(appLifecycleListener);
		Kernel.enter();
		this.listeners.add(appLifecycleListener);
	}

	@Override
	public synchronized void removeApplicationLifecycleListener(ApplicationLifecycleListener appLifecycleListener) {
		Kernel.enter();
		for (Iterator<ApplicationLifecycleListener> it = this.listeners.iterator(); it.hasNext();) {
			// Matches by identity rather than equals, and removes every occurrence.
			if (it.next() == appLifecycleListener) {
				it.remove();
			}
		}
	}

	/**
	 * Notifies on the executor so the caller of a lifecycle operation is not blocked; the listener
	 * list is copied under the manager lock and the copy is called outside it, so listeners may
	 * add or remove listeners during notification.
	 */
	void fireApplication(final Application application) {
		Kernel.enter();
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				ApplicationLifecycleListener[] listenerArray;
				synchronized (ApplicationsManagerKFStorage.this) {
					listenerArray = ApplicationsManagerKFStorage.this.listeners
							.toArray(new ApplicationLifecycleListener[ApplicationsManagerKFStorage.this.listeners.size()]);
				}
				for (ApplicationLifecycleListener listener : listenerArray) {
					listener.stateChanged(application);
				}
			}
		});
	}

	@Override
	public synchronized Application[] getInstalledApplications() {
		initialize();
		// Loaded applications come first; e.g. 2 loaded and 3 unloaded give a 5-element array with
		// the unloaded ones at indexes 2 to 4.
		Application[] loadedApplications = super.getInstalledApplications();
		Application[] notLoadedApplications = this.notLoadedApplications
				.toArray(new Application[this.notLoadedApplications.size()]);
		// When one side is empty the other array is returned as is, avoiding the copy.
		if (loadedApplications.length == 0) {
			return notLoadedApplications;
		}
		if (notLoadedApplications.length == 0) {
			return loadedApplications;
		}
		Application[] allInstalledApplications = new Application[loadedApplications.length
				+ notLoadedApplications.length];
		System.arraycopy(loadedApplications, 0, allInstalledApplications, 0, loadedApplications.length);
		System.arraycopy(notLoadedApplications, 0, allInstalledApplications, loadedApplications.length,
				notLoadedApplications.length);
		return allInstalledApplications;
	}

	private synchronized void initialize() {
		Kernel.enter();
		// A non-null list marks that storage was already read, so the body runs once.
		if (this.notLoadedApplications != null) {
			return;
		}
		// The list is assigned before reading storage, so an IOException below leaves it empty and
		// the read is not retried on later calls.
		this.notLoadedApplications = new ArrayList<>();
		String[] ids;
		try {
			ids = this.storage.getIds();
		} catch (IOException e) {
			Logger.getLogger(ApplicationsManager.class.getName()).log(Level.INFO, e.getMessage(), e);
			return;
		}
		for (String featureId : ids) {
			if (featureId.startsWith(FEATURE_PREFIX_ID)) {
				// E.g. key "feature-5-clock-1.0" yields identifier "clock" and version "1.0".
				String applicationIdentifier = getApplicationIdentifier(featureId);
				String applicationVersion = getApplicationVersion(featureId);
				this.notLoadedApplications.add(
						new FeatureApplicationStorage(this, applicationIdentifier, applicationVersion, this.storage));
			}
		}
	}

	@Override
	protected synchronized void putApplication(Module module, ModuleApplication<?> application) {
		// Starting a stored application moves it from the unloaded list into the loaded map.
		this.notLoadedApplications.remove(application);
		super.putApplication(module, application);
	}

	/**
	 * Reverse of putApplication, used on stop: the entry leaves the loaded map and returns to the
	 * unloaded list, so it is still listed as installed.
	 */
	protected synchronized void removeApplication(ModuleApplication<Feature> application) {
		super.removeModule(application.getModule());
		this.notLoadedApplications.add(application);
	}

	/**
	 * Used on uninstall: the entry leaves both collections, so it is no longer listed at all.
	 */
	synchronized void uninstallApplication(ModuleApplication<Feature> application) {
		super.removeModule(application.getModule());
		this.notLoadedApplications.remove(application);
	}

	/**
	 * Frees kernel space by uninstalling features still held by applications in the unloaded list
	 * while their kernel state is INSTALLED; their stored bytes stay, so they can be loaded again.
	 * FeatureApplicationStorage calls this after an InvalidFormatException, before retrying a
	 * load.
	 */
	void unloadStoppedApplications() {
		for (Application application : this.notLoadedApplications) {
			FeatureApplicationStorage featureApplication = (FeatureApplicationStorage) application;
			Feature feature = featureApplication.getModule();
			if (feature != null && feature.getState().equals(Feature.State.INSTALLED)) {
				featureApplication.uninstallFeature();
			}
		}
	}

	@Override
	protected boolean findModule(String id, String version) {
		if (super.findModule(id, version)) {
			return true;
		}
		// initialize is needed here because install can run before any listing, and the duplicate
		// check must see stored applications.
		initialize();
		for (Application application : this.notLoadedApplications) {
			if (application.getIdentifier().equals(id) && application.getVersion().equals(version)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected FeatureApplicationCommon createFeatureApplication(Feature feature) {
		Kernel.enter();
		// Wraps a feature the kernel already holds, taking identifier, version and state from the
		// feature itself.
		return new FeatureApplicationStorage(this, feature, this.storage);
	}

	/**
	 * Create a storage identifier from application identifier and version.
	 *
	 * @param applicationIdentifier
	 *            of the storage id to get.
	 * @param applicationVersion
	 *            of the storage id to get.
	 * @return the storage identifier corresponding to the application
	 *         identifier and version.
	 */
	static String getApplicationStorageIdentifier(String applicationIdentifier, String applicationVersion) {
		// Including the identifier length lets the parsers find the identifier's end even when it
		// contains the separator; e.g. ("my-app", "2") gives "feature-6-my-app-2".
		return FEATURE_PREFIX_ID + SEPARATOR + applicationIdentifier.length() + SEPARATOR + applicationIdentifier
				+ SEPARATOR + applicationVersion;
	}

	/**
	 * Get application identifier from a storage identifier.
	 *
	 * @param applicationStorageIdentifier
	 *            of the application identifier to get.
	 * @return the application identifier corresponding to the storage
	 *         identifier.
	 */
	static String getApplicationIdentifier(String applicationStorageIdentifier) {
		// Skips "feature" and its separator, so the length digits start at index 8.
		int applicationIdentifierLengthBegin = FEATURE_PREFIX_ID.length() + 1;
		int applicationIdentifierLengthEnd = applicationStorageIdentifier.indexOf(SEPARATOR,
				applicationIdentifierLengthBegin);
		String applicationIdentifierLengthString = applicationStorageIdentifier
				.substring(applicationIdentifierLengthBegin, applicationIdentifierLengthEnd);
		// Tracing "feature-5-clock-1.0": the separator after the length is at index 9, the length
		// string is "5", and the identifier spans indexes 10 to 15 exclusive, giving "clock".
		int applicationIdentifierLength = Integer.decode(applicationIdentifierLengthString);
		int applicationIdentifierBegin = applicationIdentifierLengthEnd + 1;
		int applicationIdentifierEnd = applicationIdentifierLengthEnd + applicationIdentifierLength + 1;
		return applicationStorageIdentifier.substring(applicationIdentifierBegin, applicationIdentifierEnd);
	}

	/**
	 * Get application version from a storage identifier.
	 *
	 * @param applicationStorageIdentifier
	 *            of the application version to get.
	 * @return the application version corresponding to the storage identifier.
	 */
	static String getApplicationVersion(String applicationStorageIdentifier) {
		int applicationIdentifierLengthBegin = FEATURE_PREFIX_ID.length() + 1;
		int applicationIdentifierLengthEnd = applicationStorageIdentifier.indexOf(SEPARATOR,
				applicationIdentifierLengthBegin);
		String applicationIdentifierLengthString = applicationStorageIdentifier
				.substring(applicationIdentifierLengthBegin, applicationIdentifierLengthEnd);
		int applicationIdentifierLength = Integer.decode(applicationIdentifierLengthString);
		// The version starts after the length separator, the identifier and one more separator:
		// for "feature-5-clock-1.0" that is 9 + 5 + 2 = 16, giving "1.0".
		int applicationVersionBegin = applicationIdentifierLengthEnd + applicationIdentifierLength + 2;
		return applicationStorageIdentifier.substring(applicationVersionBegin);
	}

	//
	// ej.kf.FeatureStateListener
	//

	@Override
	public void stateChanged(Feature feature, Feature.State previousState) {
		// Uninstalled features skip the state update; for others the wrapper, when the manager
		// knows one, mirrors the kernel state.
		if (feature.getState() != Feature.State.UNINSTALLED) {
			FeatureApplicationStorage applicationStorage = (FeatureApplicationStorage) getApplication(feature);
			if (applicationStorage != null) {
				applicationStorage.updateState(feature.getState());
			}
		}
		// When a feature stops, listeners owned by that feature are dropped so later notifications
		// do not call into a stopped feature's objects.
		if (feature.getState() == Feature.State.STOPPED) {
			synchronized (this) {
				for (Iterator<ApplicationLifecycleListener> it = this.listeners.iterator(); it.hasNext();) {
					if (Kernel.getOwner(it.next()) == feature) {
						it.remove();
					}
				}
			}
		}
	}
}
