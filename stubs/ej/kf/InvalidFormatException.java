/* Stand-in for the kernel's ej.kf.InvalidFormatException. */
package ej.kf;

public class InvalidFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidFormatException(String message) {
		super(message);
	}
}
