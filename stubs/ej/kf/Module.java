/* Stand-in for the kernel's ej.kf.Module: a named, versioned unit of code. */
package ej.kf;

public class Module {

	private final String name;
	private final String version;

	Module(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return this.name;
	}

	public String getVersion() {
		return this.version;
	}
}
