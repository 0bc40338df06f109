/* Replacement for ej.wadapps.admin.ApplicationOperationException: an application operation failed. */
package ej.wadapps.admin;

public class ApplicationOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationOperationException() {
	}

	public ApplicationOperationException(String message) {
		super(message);
	}

	public ApplicationOperationException(Throwable cause) {
		super(cause);
	}
}
