/*
 * Wraps one stored feature as an Application with its own state: INSTALLED means the bytes sit in
 * Storage, STARTED means a kernel Feature is loaded and running, UNINSTALLED means the bytes are
 * removed. start loads the feature from storage on first use through installFeature and
 * loadFeature, stop returns the application to INSTALLED, and uninstall deletes the stored bytes
 * and the kernel feature. Each transition updates the owning ApplicationsManagerKFStorage
 * collections and then fires its listeners, while updateState lets the manager mirror kernel state
 * changes.
 */
package com.bravetor.wadapps.kf;

import ej.io.progress.ProgressInputStream;
import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

class FeatureApplicationStorage extends FeatureApplicationCommon {

	private final String id;
	private final String version;
	private final Storage storage;
	private final ApplicationsManagerKFStorage applicationManager;
	/**
	 * Kept apart from the feature's own state because the application stays INSTALLED while no
	 * feature is loaded.
	 */
	private Application.State state;

	private final Logger logger = Logger.getLogger(FeatureApplicationStorage.class.getName());

	/**
	 * Used for applications found in storage: no feature is loaded yet, so the state starts as
	 * INSTALLED.
	 */
	FeatureApplicationStorage(ApplicationsManagerKFStorage applicationsManager, String id, String version,
			Storage storage) {
		this(null, applicationsManager, id, version, storage);
		this.state = Application.State.INSTALLED;
	}

	public FeatureApplicationStorage(ApplicationsManagerKFStorage applicationsManager, Feature feature,
			Storage storage) {
		this(feature, applicationsManager, feature.getName(), feature.getVersion(), storage);
		this.state = convert(feature.getState());
	}

	private FeatureApplicationStorage(Feature feature, ApplicationsManagerKFStorage applicationsManager, String id,
			String version, Storage storage) {
		super(feature);
		this.applicationManager = applicationsManager;
		this.id = id;
		this.version = version;
		this.storage = storage;
	}

	@Override
	public String getIdentifier() {
		Kernel.enter();
		return this.id;
	}

	@Override
	public String getVersion() {
		Kernel.enter();
		return this.version;
	}

	@Override
	public void start() throws IllegalStateException, ApplicationOperationException {
		this.start(null);
	}

	/**
	 * Reads the stored bytes under the key built from identifier and version and installs them
	 * into the kernel; stream.available() is taken as the total size for progress reporting. A
	 * missing stored entry gives an ApplicationOperationException.
	 */
	Feature loadFeature(final SubMonitor monitor) throws ApplicationOperationException, IOException,
			InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException {
		String appId = ApplicationsManagerKFStorage.getApplicationStorageIdentifier(getIdentifier(), getVersion());
		try (InputStream stream = this.storage.load(appId)) {
			if (stream == null) {
				throw new ApplicationOperationException();
			}
			try (InputStream progressStream = new ProgressInputStream(stream, stream.available(),
					SubMonitor.convert(monitor))) {
				this.logger.info("Load " + this.id);
				return Kernel.install(progressStream);
			}
		}
	}

	/**
	 * Retries a failed load once: an InvalidFormatException first makes the manager unload
	 * features of stopped applications, then the load runs again; any failure of the second
	 * attempt, and IO or compatibility failures of the first, are wrapped in
	 * ApplicationOperationException.
	 */
	private Feature installFeature(final SubMonitor monitor) throws ApplicationOperationException {
		this.logger.info("Install " + this.id);
		try {
			return loadFeature(monitor);
		} catch (IOException | IncompatibleFeatureException | AlreadyLoadedFeatureException e) {
			throw new ApplicationOperationException(e);
		} catch (InvalidFormatException e1) {
			// unload unused feature and try again.
			this.logger.info("Load: " + this.id + " error: " + e1.getMessage());
			this.applicationManager.unloadStoppedApplications();
			try {
				return loadFeature(monitor);
			} catch (IOException | InvalidFormatException | IncompatibleFeatureException
					| AlreadyLoadedFeatureException e2) {
				throw new ApplicationOperationException(e2);
			}
		}
	}

	@Override
	public synchronized void start(IProgressMonitor startMonitor)
			throws IllegalStateException, SecurityException, ApplicationOperationException {
		Kernel.enter();
		// Only an INSTALLED application can start; any other state throws IllegalStateException
		// carrying the state's name.
		if (Application.State.INSTALLED.equals(this.state)) {
			Feature feature = getModule();
			// Work is split 99 units to loading and 1 to starting; when the feature is still
			// loaded from an earlier start, only the final unit remains.
			SubMonitor monitor = SubMonitor.convert(startMonitor, 100);
			if (feature == null) {
				// First start: install
				feature = installFeature(monitor.newChild(99));
				setModule(feature);
			} else {
				monitor.setWorkRemaining(1);
			}
			this.logger.info("Start " + this.id);
			feature.start();
			this.state = Application.State.STARTED;
			// Moves this entry out of the manager's unloaded list before listeners hear of the
			// change.
			this.applicationManager.putApplication(feature, this);
			this.applicationManager.fireApplication(this);
		} else {
			throw new IllegalStateException(this.state.toString());
		}
	}

	@Override
	public synchronized void stop() throws IllegalStateException, ApplicationOperationException {
		// Calling stop from within this application's own feature context raises AssertionError
		// instead of stopping it.
		if (Kernel.getContextOwner().equals(getModule())) {
			throw new AssertionError("Known-limitation: WI19706");
		}
		Kernel.enter();
		if (Application.State.STARTED.equals(this.state)) {
			this.logger.info("Stop " + this.id);
			stopFeature();
			this.state = Application.State.INSTALLED;
			// The module reference is kept here; the entry returns to the unloaded list, where
			// unloadStoppedApplications may later uninstall its feature to free space.
			this.applicationManager.removeApplication(this);
			this.applicationManager.fireApplication(this);
		} else {
			throw new IllegalStateException(this.state.toString());
		}
	}

	@Override
	public synchronized void uninstall() throws IllegalStateException, ApplicationOperationException {
		Kernel.enter();
		try {
			if (!Application.State.INSTALLED.equals(this.state)) {
				throw new IllegalStateException(this.state.toString());
			}
			this.logger.info("Uninstall " + this.id);
			// Storage is removed first, so an IOException there leaves the state and the manager
			// collections unchanged.
			this.storage.remove(ApplicationsManagerKFStorage.getApplicationStorageIdentifier(getIdentifier(), getVersion()));
			this.state = Application.State.UNINSTALLED;
			// Must run before uninstallFeature, which clears the module that uninstallApplication
			// passes to removeModule.
			this.applicationManager.uninstallApplication(this);
			uninstallFeature();
			this.applicationManager.fireApplication(this);
		} catch (IOException e) {
			throw new ApplicationOperationException(e);
		}
	}

	@Override
	public Application.State getState() {
		Kernel.enter();
		return this.state;
	}

	/**
	 * uninstall the feature and keep the configuration on the file system to be
	 * able to install it again.
	 */
	public void uninstallFeature() {
		Feature feature = getModule();
		// Acts only when a feature is loaded, so a second call does nothing; afterwards the next
		// start loads from storage again.
		if (feature != null) {
			this.logger.info("Unload " + this.id);
			Kernel.uninstall(feature);
			setModule(null);
		}
	}

	public void updateState(Feature.State state) {
		// Converts the kernel state to an application state and stores it only when it differs
		// from the current one.
		Application.State s = convert(state);
		if (s.equals(this.state)) {
			return;
		}
		this.state = s;
	}
}
