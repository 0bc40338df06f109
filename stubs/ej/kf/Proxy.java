/* Stand-in for the kernel's ej.kf.Proxy: a reference handed from one module to another. */
package ej.kf;

public class Proxy<T> {

	private final T reference;

	Proxy(T reference) {
		this.reference = reference;
	}

	public T getReference() {
		return this.reference;
	}
}
