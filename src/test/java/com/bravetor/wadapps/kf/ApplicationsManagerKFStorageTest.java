package com.bravetor.wadapps.kf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.kf.Feature;
import ej.kf.FeatureEntryPoint;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationLifecycleListener;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.storage.FileStorage;
import ej.wadapps.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationsManagerKFStorageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static ApplicationsManagerKFStorage manager;
	/**
	 * One entry per notification in the order received, so its size counts the notifications.
	 */
	final List<Application> changes = new ArrayList<>();

	/**
	 * Runs each task on the caller's thread.
	 */
	public static class Direct implements Executor {
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	}

	/**
	 * An entry point that listens to the manager while its feature runs.
	 */
	public static class Listening implements FeatureEntryPoint, ApplicationLifecycleListener {
		/**
		 * The field is static because the kernel creates the instance, and the test resets it
		 * before use.
		 */
		static int told;

		@Override
		public void start() {
			// This runs under the feature's context, since Feature.start calls the entry point
			// through Kernel.runUnderContext. The test below expects the listener to stop being
			// told once its feature stops.
			manager.addApplicationLifecycleListener(this);
		}

		@Override
		public void stop() {
		}

		@Override
		public void stateChanged(Application application) {
			told++;
		}
	}

	interface Operation {
		void run() throws Exception;
	}

	@Before
	public void setUp() {
		for (Feature feature : Kernel.getAllLoadedFeatures()) {
			Kernel.uninstall(feature);
		}
		System.setProperty(Storage.class.getName(), FileStorage.class.getName());
		System.setProperty(Executor.class.getName(), Direct.class.getName());
		System.setProperty("ej.wadapps.storage.dir", this.folder.getRoot().getPath());
		// Clears the one-slot limit that a test sets, so the kernel falls back to its default of
		// four.
		System.clearProperty("ej.kf.maxFeatures");
		// The manager is created after the properties are set, because its constructor fails
		// without an Executor, as createRefusedWithoutExecutor checks.
		manager = new ApplicationsManagerKFStorage();
		manager.addApplicationLifecycleListener(this.changes::add);
	}

	static InputStream content(String name, String more) {
		return new ByteArrayInputStream(("name=" + name + "\nversion=1\n" + more).getBytes());
	}

	static Application install(String name) throws Exception {
		// The name doubles as the identifier, and "1" matches the version written by content.
		return manager.install(content(name, ""), name, "1");
	}

	static Storage storage() {
		// The stub factory keeps a single FileStorage, which reads the directory property on each
		// call, so it sees the current test's folder.
		return ServiceLoaderFactory.getServiceLoader().getService(Storage.class);
	}

	static String list() {
		List<String> list = new ArrayList<>();
		for (Application application : manager.getInstalledApplications()) {
			list.add(application.getIdentifier() + " " + application.getVersion() + " " + application.getState());
		}
		return list.toString();
	}

	/**
	 * Returns null when nothing is thrown, so a following getMessage fails the test with
	 * NullPointerException.
	 */
	static Throwable thrown(Operation operation) {
		try {
			operation.run();
		} catch (Throwable e) {
			return e;
		}
		return null;
	}

	@Test
	public void createRefusedWithoutExecutor() {
		System.clearProperty(Executor.class.getName());
		assertEquals("Cannot find an implementation of interface java.util.concurrent.Executor",
				thrown(ApplicationsManagerKFStorage::new).getMessage());
	}

	@Test
	public void installStoresLoadsListsAndNotifies() throws Exception {
		Application application = manager.install(content("app", ""), "my-app", "1.0");
		assertArrayEquals(new String[] { "feature-6-my-app-1.0" }, storage().getIds());
		// The kernel names the feature after its content ("app"), while the listing shows the
		// identifier given to install.
		assertEquals("app", Kernel.getAllLoadedFeatures()[0].getName());
		assertEquals("[my-app 1.0 INSTALLED]", list());
		assertEquals(List.of(application), this.changes);
	}

	@Test
	public void installRefusesTheSameVersionAndRefusedContent() throws Exception {
		install("app");
		assertEquals("Already loaded feature app 1", thrown(() -> install("app")).getMessage());
		Throwable refused = thrown(() -> manager.install(new ByteArrayInputStream(new byte[0]), "bad", "1"));
		assertTrue(refused instanceof ApplicationOperationException);
		// Neither refused install leaves an entry in storage.
		assertArrayEquals(new String[] { "feature-3-app-1" }, storage().getIds());
	}

	@Test
	public void listsLoadedThenStoredApplications() throws Exception {
		// The feature is loaded straight through the kernel, bypassing the manager. One entry is
		// stored under the manager's identifier scheme, with hyphens in both parts, and one under
		// a foreign id.
		Kernel.install(content("old", ""));
		storage().store(ApplicationsManagerKFStorage.getApplicationStorageIdentifier("a-b", "1-2"), content("x", ""));
		storage().store("other", content("y", ""));
		manager = new ApplicationsManagerKFStorage();
		// The stored entry is listed by the identifier and version in its storage id, not by its
		// content's name x. The foreign "other" entry is not listed at all.
		assertEquals("[old 1 INSTALLED, a-b 1-2 INSTALLED]", list());
	}

	@Test
	public void startLoadsFromStorageWithProgress() throws Exception {
		// This entry is only stored, so the start has to load it into the kernel.
		storage().store("feature-3-app-1", content("app", ""));
		Application application = manager.getInstalledApplications()[0];
		int[] totalAndWorked = new int[2];
		application.start(new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int totalWork) {
				totalAndWorked[0] = totalWork;
			}

			@Override
			public void worked(int work) {
				totalAndWorked[1] += work;
			}
		});
		// 99 of the 100 units are for loading from storage.
		assertEquals(totalAndWorked[0] * 99 / 100, totalAndWorked[1]);
		assertEquals(Feature.State.STARTED, Kernel.getAllLoadedFeatures()[0].getState());
		assertEquals("[app 1 STARTED]", list());
		assertEquals(List.of(application), this.changes);
	}

	@Test
	public void startUnloadsStoppedFeaturesWhenTheKernelIsFull() throws Exception {
		System.setProperty("ej.kf.maxFeatures", "1");
		// b is stored but not loaded, and a takes the only kernel slot. Once a has been started
		// and stopped, starting b must unload a while a stays listed as INSTALLED.
		storage().store("feature-1-b-1", content("b", ""));
		Application a = install("a");
		a.start();
		a.stop();
		manager.getInstalledApplications()[0].start();
		assertEquals("b", Kernel.getAllLoadedFeatures()[0].getName());
		assertEquals("[b 1 STARTED, a 1 INSTALLED]", list());
	}

	@Test
	public void stopKeepsTheApplicationListed() throws Exception {
		Application application = install("app");
		application.start();
		application.stop();
		// A stop leaves the feature loaded in the INSTALLED state instead of unloading it.
		assertEquals(Feature.State.INSTALLED, Kernel.getAllLoadedFeatures()[0].getState());
		assertEquals("[app 1 INSTALLED]", list());
		// One notification each for install, start and stop.
		assertEquals(3, this.changes.size());
	}

	@Test
	public void uninstallRemovesTheApplication() throws Exception {
		Application application = install("app");
		application.uninstall();
		assertEquals(Application.State.UNINSTALLED, application.getState());
		assertEquals("[]", list());
		assertEquals(0, storage().getIds().length);
		assertEquals(0, Kernel.getAllLoadedFeatures().length);
		// One notification each for install and uninstall.
		assertEquals(2, this.changes.size());
	}

	@Test
	public void operationsRefusedInTheWrongState() throws Exception {
		Application application = install("app");
		// stop on an application that is not started fails, with the state as the message;
		// resources and properties are refused until it starts.
		assertEquals("INSTALLED", thrown(application::stop).getMessage());
		assertTrue(thrown(() -> application.getResourceAsStream("/x")) instanceof IllegalStateException);
		assertTrue(thrown(() -> application.getProperty("x")) instanceof IllegalStateException);
		application.start();
		assertEquals("STARTED", thrown(application::start).getMessage());
		assertEquals("STARTED", thrown(application::uninstall).getMessage());
		Throwable[] fromOwnContext = new Throwable[1];
		// A stop called from the feature's own context is expected to fail with AssertionError and
		// to leave the application STARTED.
		Kernel.runUnderContext(Kernel.getAllLoadedFeatures()[0], () -> fromOwnContext[0] = thrown(application::stop));
		assertTrue(fromOwnContext[0] instanceof AssertionError);
		assertEquals(Application.State.STARTED, application.getState());
	}

	@Test
	public void listenersToldOnceAndDroppedWithTheirFeature() throws Exception {
		Listening.told = 0;
		ApplicationLifecycleListener twice = this.changes::add;
		// twice is added two times and removed before the start, so it can add to changes only for
		// the owner's install.
		manager.addApplicationLifecycleListener(twice);
		manager.addApplicationLifecycleListener(twice);
		Application owner = manager.install(content("owner", "entryPoint=" + Listening.class.getName()), "owner", "1");
		manager.removeApplicationLifecycleListener(twice);
		owner.start();
		// The feature is stopped through the kernel, not through the application, and the
		// application is still expected to report INSTALLED afterwards.
		Kernel.getAllLoadedFeatures()[0].stop();
		assertEquals(Application.State.INSTALLED, owner.getState());
		install("app");
		assertEquals(4, this.changes.size());
		assertEquals(1, Listening.told);
	}

	@Test
	public void startedApplicationReadsResourcesAndProperties() throws Exception {
		Application application = install("t");
		application.start();
		// "hi" matches the properties resource read next; for "none" there is no such resource, so
		// both calls give null instead of throwing.
		assertEquals("hi", application.getProperty("greeting"));
		try (InputStream stream = application.getResourceAsStream("/properties/t.application.system.properties")) {
			assertEquals("greeting=hi\n", new String(stream.readAllBytes()));
		}
		Application missing = install("none");
		missing.start();
		assertNull(missing.getProperty("greeting"));
		assertNull(missing.getResourceAsStream("/properties/none.application.system.properties"));
	}
}
