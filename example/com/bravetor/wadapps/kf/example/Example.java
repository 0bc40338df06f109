/*
 * Sets up and drives the applications manager from the command line. The three system properties
 * choose the Storage and Executor implementations and a fresh storage directory, and they are set
 * before the manager is created. A listener prints every lifecycle change. The arguments are read
 * as triples of file, identifier and version, and the installed applications are listed before and
 * after the first one is uninstalled.
 */
package com.bravetor.wadapps.kf.example;

import com.bravetor.wadapps.kf.ApplicationsManagerKFStorage;

import ej.wadapps.admin.Application;
import ej.wadapps.storage.FileStorage;
import ej.wadapps.storage.Storage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A kernel program's part: installs the feature files given as "file id version" triples, lists
 * them, starts each, reads a property and a resource of each, stops them, uninstalls the first one
 * and lists again.
 */
public class Example {

	/**
	 * Notifies the listeners on the caller's thread.
	 */
	public static class DirectExecutor implements Executor {
		/**
		 * execute runs the task before it returns, so each "Changed:" line prints before the call
		 * that caused it returns.
		 */
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty(Storage.class.getName(), FileStorage.class.getName());
		System.setProperty(Executor.class.getName(), DirectExecutor.class.getName());
		// A new temporary directory per run means storage starts empty, so entries stored by
		// earlier runs are not listed.
		System.setProperty("ej.wadapps.storage.dir", Files.createTempDirectory("storage").toString());
		ApplicationsManagerKFStorage manager = new ApplicationsManagerKFStorage();
		manager.addApplicationLifecycleListener(application -> System.out.println("Changed: " + describe(application)));
		List<Application> applications = new ArrayList<>();
		// Only complete triples are used: with seven arguments, i takes 0 and 3, and the seventh
		// argument is ignored.
		for (int i = 0; i + 2 < args.length; i += 3) {
			// The file is closed once install has returned.
			try (InputStream content = new FileInputStream(args[i])) {
				applications.add(manager.install(content, args[i + 1], args[i + 2]));
			}
		}
		list(manager);
		for (Application application : applications) {
			application.start();
			System.out.println("Property greeting: " + application.getProperty("greeting"));
			// The path is built from the application's identifier, so an argument "t" gives
			// "/properties/t.application.system.properties".
			String resource = "/properties/" + application.getIdentifier() + ".application.system.properties";
			try (InputStream stream = application.getResourceAsStream(resource)) {
				System.out.print("Resource " + resource + ":\n" + new String(stream.readAllBytes()));
			}
		}
		// The applications are stopped in a second loop, after all have started; uninstall is
		// refused while an application is STARTED, so the stop has to come before it.
		for (Application application : applications) {
			application.stop();
		}
		// Without any complete triple there is nothing to uninstall.
		if (!applications.isEmpty()) {
			applications.get(0).uninstall();
		}
		list(manager);
	}

	private static void list(ApplicationsManagerKFStorage manager) {
		for (Application application : manager.getInstalledApplications()) {
			System.out.println("Installed: " + describe(application));
		}
	}

	private static String describe(Application application) {
		return application.getIdentifier() + " " + application.getVersion() + " " + application.getState();
	}
}
