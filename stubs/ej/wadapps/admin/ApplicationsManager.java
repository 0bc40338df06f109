/* Replacement for ej.wadapps.admin.ApplicationsManager: installs and lists applications. */
package ej.wadapps.admin;

import java.io.IOException;
import java.io.InputStream;

public interface ApplicationsManager {

	Application install(InputStream inputStream, String applicationIdentifier, String applicationVersion)
			throws IOException, ApplicationOperationException;

	void addApplicationLifecycleListener(ApplicationLifecycleListener listener);

	void removeApplicationLifecycleListener(ApplicationLifecycleListener listener);

	Application[] getInstalledApplications();
}
