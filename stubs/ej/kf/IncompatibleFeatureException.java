/* Stand-in for the kernel's ej.kf.IncompatibleFeatureException; the stand-in kernel never throws it. */
package ej.kf;

public class IncompatibleFeatureException extends Exception {

	private static final long serialVersionUID = 1L;
}
