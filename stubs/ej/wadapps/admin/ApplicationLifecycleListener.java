/* Replacement for ej.wadapps.admin.ApplicationLifecycleListener: told of each application change. */
package ej.wadapps.admin;

public interface ApplicationLifecycleListener {

	void stateChanged(Application application);
}
