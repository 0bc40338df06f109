/* Stand-in for the kernel's ej.kf.FeatureEntryPoint: the class a feature's content names. */
package ej.kf;

public interface FeatureEntryPoint {

	void start();

	void stop();
}
