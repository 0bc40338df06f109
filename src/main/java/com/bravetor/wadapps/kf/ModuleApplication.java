/*
 * Adapts a kernel Module to the Application interface as an always-STARTED application whose
 * lifecycle operations all throw UnsupportedOperationException; subclasses such as
 * FeatureApplicationStorage override state and lifecycle. Resources are read by running the lookup
 * under the module's context and handing the stream to the caller through a kernel proxy, and
 * getProperty loads a properties resource from the module through that same path on first use.
 */
package com.bravetor.wadapps.kf;

import com.bravetor.kf.util.InputStreamProxy;

import ej.kf.Feature;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class that adapts ej.kf.Module to Application.
 *
 * This class may be overridden to extend Module implementation for Applications.
 *
 * @param <M> the module type
 */
public class ModuleApplication<M extends Module> implements Application {

	/**
	 * Together with APPLICATION_PROPERTIES forms "/properties/<module
	 * name>.application.system.properties"; e.g. module "clock" gives
	 * "/properties/clock.application.system.properties".
	 */
	private static final String PROPERTIES = "/properties/";
	private static final String APPLICATION_PROPERTIES = ".application.system.properties";

	private M module;
	/**
	 * Cached after the first successful load; stays null when loading fails, so each later call
	 * tries again.
	 */
	private Properties properties;

	ModuleApplication(M module) {
		this.module = module;
	}

	M getModule() {
		return this.module;
	}

	protected void setModule(M module) {
		this.module = module;
	}

	@Override
	public InputStream getResourceAsStream(String clientName) {
		// The base getState always returns STARTED, so this check only rejects calls in subclasses
		// that report another state.
		if (!getState().equals(Application.State.STARTED)) {
			throw new IllegalStateException();
		}
		// Read before Kernel.enter() so it names the calling module, which will own the returned
		// proxy.
		Module client = Kernel.getContextOwner();
		Kernel.enter();
		final String name;
		try {
			// The name is cloned into the module so the lookup under its context uses the module's
			// own string; when cloning fails null is returned, as for a missing resource.
			name = Kernel.clone(clientName, this.module);
		} catch (final CloneNotSupportedException e) {
			return null;
		}

		class GetResourceAsStream implements Runnable {
			private InputStream inputStream;

			@Override
			public void run() {
				final InputStream inputStream = getClass().getResourceAsStream(name);
				Kernel.enter();
				this.inputStream = inputStream;
			}
		}
		GetResourceAsStream getResourceAsStream = new GetResourceAsStream();
		// Runs the lookup in the module's context so the resource is searched among that module's
		// resources.
		Kernel.runUnderContext(this.module, getResourceAsStream);

		// A resource that the module does not hold gives null.
		if (getResourceAsStream.inputStream == null) {
			return null;
		}
		// The stream is wrapped in a kernel proxy for the client module and that proxy in an
		// InputStreamProxy, so the caller never holds the module's stream directly.
		return new InputStreamProxy(Kernel.newProxy(getResourceAsStream.inputStream, client));
	}

	@Override
	public String getProperty(String propertyName) {
		if (!getState().equals(Application.State.STARTED)) {
			throw new IllegalStateException();
		}
		if (this.properties == null) {
			Kernel.enter();
			try (InputStream inputStream = getResourceAsStream(PROPERTIES + this.module.getName() + APPLICATION_PROPERTIES)) {
				if (inputStream == null) {
					// A missing resource goes through the IOException path, so it is logged as a
					// warning and null is returned.
					throw new IOException("Not found");
				}
				Properties loadedProperties = new Properties();
				loadedProperties.load(inputStream);
				this.properties = loadedProperties;
			} catch (IOException e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						"Missing " + PROPERTIES + this.module.getName() + APPLICATION_PROPERTIES, e);
				return null;
			}
		}
		return this.properties.getProperty(propertyName);
	}

	@Override
	public String getIdentifier() {
		Kernel.enter();
		return this.module.getName();
	}

	@Override
	public String getVersion() {
		Kernel.enter();
		return this.module.getVersion();
	}

	@Override
	public Application.State getState() {
		// Modules are always considered started.
		return Application.State.STARTED;
	}

	@Override
	public void install() throws IllegalStateException, SecurityException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void install(IProgressMonitor monitor)
			throws IllegalStateException, SecurityException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void start() throws IllegalStateException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void start(IProgressMonitor monitor)
			throws IllegalStateException, SecurityException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() throws IllegalStateException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void uninstall() throws IllegalStateException, ApplicationOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns true for every pair of states.
	 */
	boolean notifyApplicationState(Feature.State state, Feature.State previousState) {
		return true;
	}
}
