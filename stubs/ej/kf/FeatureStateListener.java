/* Stand-in for the kernel's ej.kf.FeatureStateListener. */
package ej.kf;

public interface FeatureStateListener {

	void stateChanged(Feature feature, Feature.State previousState);
}
