/*
 * Stand-in for the kernel's ej.kf.Feature: an application loaded in the kernel, whose optional
 * entry point is started and stopped with it.
 */
package ej.kf;

public class Feature extends Module {

	public enum State {
		INSTALLED, STARTED, STOPPED, UNINSTALLED
	}

	private final String entryPointClass;
	private FeatureEntryPoint entryPoint;
	private State state = State.INSTALLED;

	Feature(String name, String version, String entryPointClass) {
		super(name, version);
		this.entryPointClass = entryPointClass;
	}

	public State getState() {
		return this.state;
	}

	FeatureEntryPoint getEntryPoint() {
		return this.entryPoint;
	}

	public void start() {
		checkState(State.INSTALLED);
		if (this.entryPointClass != null) {
			Kernel.runUnderContext(this, () -> {
				try {
					this.entryPoint = (FeatureEntryPoint) Class.forName(this.entryPointClass)
							.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				this.entryPoint.start();
			});
		}
		setState(State.STARTED);
	}

	public void stop() {
		checkState(State.STARTED);
		setState(State.STOPPED);
		if (this.entryPoint != null) {
			Kernel.runUnderContext(this, this.entryPoint::stop);
		}
		setState(State.INSTALLED);
	}

	private void checkState(State expected) {
		if (this.state != expected) {
			throw new IllegalStateException(this.state.toString());
		}
	}

	void setState(State state) {
		State previousState = this.state;
		this.state = state;
		Kernel.fireStateChanged(this, previousState);
	}
}
