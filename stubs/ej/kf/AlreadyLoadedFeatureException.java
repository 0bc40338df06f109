/* Stand-in for the kernel's ej.kf.AlreadyLoadedFeatureException. */
package ej.kf;

public class AlreadyLoadedFeatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyLoadedFeatureException(String message) {
		super(message);
	}
}
